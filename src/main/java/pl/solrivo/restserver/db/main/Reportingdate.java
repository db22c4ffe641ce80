/*
 * Maps a row of the reportingdate table: a sequence-generated id plus a calendar date. The date is
 * stored with DATE precision, so the column keeps no time-of-day part of the java.util.Date.
 * Identity rests on dateId alone in both equals and hashCode.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "reportingdate")
public class Reportingdate implements Serializable {
    private static final long	serialVersionUID	= 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "reportingdate_seq")
    @SequenceGenerator( name = "reportingdate_seq", sequenceName = "reportingdate_seq", allocationSize = 1 )
    @Basic(optional = false)
    @Column(name = "date_id")
    private Integer				dateId;
    @Basic(optional = false)
    @Column(name = "date_date")
    @Temporal(TemporalType.DATE)
    private Date				dateDate;

    public Reportingdate() {
    }

    public Reportingdate(Integer dateId) {
        this.dateId = dateId;
    }

    public Reportingdate(Integer dateId, Date dateDate) {
        this.dateId = dateId;
        this.dateDate = dateDate;
    }

    public Integer getDateId() {
        return dateId;
    }

    public void setDateId(Integer dateId) {
        this.dateId = dateId;
    }

    public Date getDateDate() {
        return dateDate;
    }

    public void setDateDate(Date dateDate) {
        this.dateDate = dateDate;
    }

    /**
     * Equals the id's own hash, or 0 while the id is null. For example, dateId 7 gives 0 + 7 = 7.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += ( dateId != null ? dateId.hashCode() : 0 );
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if ( !( object instanceof Reportingdate ) ) {
            // instanceof also rejects null, and unlike a getClass check it accepts subclass
            // instances.
            return false;
        }
        Reportingdate other = (Reportingdate) object;
        // Returns false when exactly one id is null or when the two ids differ. The date is never
        // compared, so two objects with the same id but different dates count as equal.
        if ( ( this.dateId == null && other.dateId != null ) || ( this.dateId != null && !this.dateId.equals( other.dateId ) ) ) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the id, after the fixed pl.domain prefix; the date is not shown.
        return "pl.domain.Reportingdate[dateId=" + dateId + "]";
    }
}
