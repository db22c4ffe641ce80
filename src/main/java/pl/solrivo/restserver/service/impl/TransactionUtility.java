/*
 * Lets callers manage JPA transactions by hand through the injected JpaTransactionManager:
 * startTransaction begins or joins a transaction and returns its status, which is later passed to
 * commitTransaction or rollbackTransaction.
 */
package pl.solrivo.restserver.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
public class TransactionUtility {
    
    private JpaTransactionManager txManager;
    
    @Autowired
    @Required
    public void setTxManager(JpaTransactionManager txManager) {
        this.txManager = txManager;
    }
    
    /**
     * transactionDefinition is used as the propagation behaviour, so it takes
     * TransactionDefinition PROPAGATION_ constants such as PROPAGATION_REQUIRED; isolation,
     * timeout and read-only stay at their defaults.
     */
    public TransactionStatus startTransaction(String transactionName, int transactionDefinition) {
        
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName(transactionName);
        def.setPropagationBehavior(transactionDefinition);
        
        return txManager.getTransaction(def);
    }
    
    
    public void commitTransaction(TransactionStatus status) {
        txManager.commit(status);
    }
    
    public void rollbackTransaction(TransactionStatus transactionStatus) {
        txManager.rollback(transactionStatus);
    }

}
