/*
 * Tests how AccountActivationServlet.handleRequest treats the "code" request parameter, which the
 * test values build as an activation code, an underscore and a numeric user id (for example
 * "1234_000001" carries code "1234" and id 1). Each test records what the mocked UserDAO, request,
 * response and RequestDispatcher should see, then calls replayAll, runs handleRequest once and
 * calls verifyAll. Malformed parameters must end in a 404 status with no DAO call. Well-formed
 * ones must look up the user by id and by code and forward to one of three JSP pages.
 */
package pl.solrivo.restserver.service.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.servlet.AccountActivationServlet;

@RunWith(PowerMockRunner.class)
@PrepareForTest({AccountActivationServlet.class})
public class AccountActivationServletTests {

    // Rebuilt before every test by setUp, so no recorded expectation or captured value carries
    // over from one test to the next.
    private AccountActivationServlet accountActivationServlet;
    private UserDAO userDAO;
    private HttpServletRequest request;
    private HttpServletResponse response;

    // The DAO mock goes in through the setter, which is the only way these tests give the servlet
    // its user lookups. All mocks are default EasyMock mocks, so any call that a test has not
    // recorded (a DAO lookup in a 404 case, say) fails that test.
    @Before
    public void setUp() {
        accountActivationServlet = new AccountActivationServlet();

        userDAO = PowerMock.createMock(UserDAO.class);
        accountActivationServlet.setUserDAO(userDAO);

        request = PowerMock.createMock(HttpServletRequest.class);
        response = PowerMock.createMock(HttpServletResponse.class);
    }

    // A missing parameter (getParameter returns null) must end at once in setStatus(404). No DAO
    // expectation is recorded, so any lookup fails the test.
    @Test
    public void testNotFoundActivationCode() throws ServletException, IOException {
        EasyMock.expect(request.getParameter("code")).andReturn(null);
        response.setStatus(404);

        PowerMock.replayAll();

        accountActivationServlet.handleRequest(request, response);

        PowerMock.verifyAll();
    }

    // "1234" has no underscore and so no id part. The test requires a 404 without touching the
    // DAO.
    @Test
    public void testActivationCodeWithoutIdPart() throws ServletException, IOException {
        EasyMock.expect(request.getParameter("code")).andReturn("1234");
        response.setStatus(404);

        PowerMock.replayAll();

        accountActivationServlet.handleRequest(request, response);

        PowerMock.verifyAll();
    }

    // The id part "000abc" is not a number, so the test expects a 404 and no user lookup by id.
    @Test
    public void testIdNotANumber() throws ServletException, IOException {
        EasyMock.expect(request.getParameter("code")).andReturn("1234_000abc");
        response.setStatus(404);

        PowerMock.replayAll();

        accountActivationServlet.handleRequest(request, response);

        PowerMock.verifyAll();
    }

    // The code part before the underscore is empty and the id part is not numeric. The test pins
    // only the combined result: a 404 with no DAO calls.
    @Test
    public void testNoCode() throws ServletException, IOException {
        EasyMock.expect(request.getParameter("code")).andReturn("_000abc");
        response.setStatus(404);

        PowerMock.replayAll();

        accountActivationServlet.handleRequest(request, response);

        PowerMock.verifyAll();
    }
    
    // With "1234_00001" the id part has five digits, yet the test still expects findUserById(1)
    // and findUserByActivationCode("1234"). Both are recorded, so verifyAll fails unless both run.
    // The code lookup returns null, so the servlet must forward to the invalid-code page.
    @Test
    public void testIncorrectActivationCodeIdTooShort() throws ServletException, IOException {
        EasyMock.expect(request.getParameter("code")).andReturn("1234_00001");
        EasyMock.expect(userDAO.findUserById(1)).andReturn(new UserEntity());
        EasyMock.expect(userDAO.findUserByActivationCode("1234")).andReturn(null);
        RequestDispatcher requestDispatcher = PowerMock.createMock(RequestDispatcher.class);
        // The dispatcher is a mock, so the forward is only recorded here. The test passes only if
        // the servlet asks for exactly this path and forwards the same request and response
        // objects.
        EasyMock.expect(request.getRequestDispatcher("/jsp/InvalidActivationCode.jsp")).andReturn(requestDispatcher);
        requestDispatcher.forward(request, response);
        
        PowerMock.replayAll();
        
        accountActivationServlet.handleRequest(request, response);
        
        PowerMock.verifyAll();
    }
    
    // No user exists for id 1. The code lookup is still expected, so the servlet has to perform
    // both lookups before it chooses the invalid-code page.
    @Test
    public void testIncorrectActivationCodeNoUserForId() throws ServletException, IOException{
        EasyMock.expect(request.getParameter("code")).andReturn("1234_000001");
        EasyMock.expect(userDAO.findUserById(1)).andReturn(null);
        EasyMock.expect(userDAO.findUserByActivationCode("1234")).andReturn(null);
        RequestDispatcher requestDispatcher = PowerMock.createMock(RequestDispatcher.class);
        EasyMock.expect(request.getRequestDispatcher("/jsp/InvalidActivationCode.jsp")).andReturn(requestDispatcher);
        requestDispatcher.forward(request, response);
        
        PowerMock.replayAll();
        
        accountActivationServlet.handleRequest(request, response);
        
        PowerMock.verifyAll();
        
    }
    
    // Both lookups return users, but they differ: id 1 holds code "5678", while code "1234"
    // belongs to user 2. The test requires this mismatch to lead to the invalid-code page, with no
    // updateUser call.
    @Test
    public void testIncorrectActivationCodeWrongCodeForUser() throws ServletException, IOException{
        EasyMock.expect(request.getParameter("code")).andReturn("1234_000001");
        UserEntity foundUser = new UserEntity();
        foundUser.setId(1);
        foundUser.setActivationCode("5678");
        EasyMock.expect(userDAO.findUserById(1)).andReturn(foundUser);
        UserEntity wrongUser = new UserEntity();
        wrongUser.setId(2);
        wrongUser.setActivationCode("1234");
        EasyMock.expect(userDAO.findUserByActivationCode("1234")).andReturn(wrongUser);
        RequestDispatcher requestDispatcher = PowerMock.createMock(RequestDispatcher.class);
        EasyMock.expect(request.getRequestDispatcher("/jsp/InvalidActivationCode.jsp")).andReturn(requestDispatcher);
        requestDispatcher.forward(request, response);
        
        PowerMock.replayAll();
        
        accountActivationServlet.handleRequest(request, response);
        
        PowerMock.verifyAll();
        
    }
    
    // User 1 has no activation code at all, and code "1234" belongs to user 2. The result must
    // again be the invalid-code page.
    @Test
    public void testIncorrectActivationCodeCodeForDifferentUser() throws ServletException, IOException{
        EasyMock.expect(request.getParameter("code")).andReturn("1234_000001");
        UserEntity foundUser = new UserEntity();
        foundUser.setId(1);
        EasyMock.expect(userDAO.findUserById(1)).andReturn(foundUser);
        UserEntity wrongUser = new UserEntity();
        wrongUser.setId(2);
        wrongUser.setActivationCode("1234");
        EasyMock.expect(userDAO.findUserByActivationCode("1234")).andReturn(wrongUser);
        RequestDispatcher requestDispatcher = PowerMock.createMock(RequestDispatcher.class);
        EasyMock.expect(request.getRequestDispatcher("/jsp/InvalidActivationCode.jsp")).andReturn(requestDispatcher);
        requestDispatcher.forward(request, response);
        
        PowerMock.replayAll();
        
        accountActivationServlet.handleRequest(request, response);
        
        PowerMock.verifyAll();
        
    }
    
    // The id and code lookups return the same user, so activation goes ahead. updateUser returning
    // null must send the servlet to ErrorDuringActivation.jsp.
    @Test
    public void testActivateAccountFailure() throws ServletException, IOException{
        EasyMock.expect(request.getParameter("code")).andReturn("1234_000001");
        UserEntity foundUser = new UserEntity();
        foundUser.setId(1);
        foundUser.setUsername("test");
        foundUser.setEmail("test@test.pl");
        foundUser.setActivationCode("1234");
        EasyMock.expect(userDAO.findUserById(1)).andReturn(foundUser);
        EasyMock.expect(userDAO.findUserByActivationCode("1234")).andReturn(foundUser);
        // This is the state the entity passed to updateUser must have: id, username and email as
        // found, with the activation code set to null.
        UserEntity savedUser = new UserEntity();
        savedUser.setId(1);
        savedUser.setUsername("test");
        savedUser.setEmail("test@test.pl");
        savedUser.setActivationCode(null);
        // The capture accepts any argument and records it, so the entity can be compared after
        // handleRequest returns instead of being matched when the call is made.
        Capture<UserEntity> captureUserEntity = Capture.newInstance();
        EasyMock.expect(userDAO.updateUser(EasyMock.capture(captureUserEntity))).andReturn(null);
        RequestDispatcher requestDispatcher = PowerMock.createMock(RequestDispatcher.class);
        EasyMock.expect(request.getRequestDispatcher("/jsp/ErrorDuringActivation.jsp")).andReturn(requestDispatcher);
        requestDispatcher.forward(request, response);
        
        PowerMock.replayAll();
        
        accountActivationServlet.handleRequest(request, response);
        
        // The check relies on UserEntity.equals, and it runs before verifyAll.
        Assert.assertEquals(savedUser, captureUserEntity.getValue());
        
        PowerMock.verifyAll();
        
    }
    
    // Here updateUser is matched against savedUser by argument equality. The servlet must
    // therefore pass an entity equal to the found user with its activation code cleared. A
    // non-null return must lead to ActivationSuccess.jsp.
    @Test
    public void testActivateAccountSuccessfuly() throws ServletException, IOException{
        EasyMock.expect(request.getParameter("code")).andReturn("1234_000001");
        UserEntity foundUser = new UserEntity();
        foundUser.setId(1);
        foundUser.setUsername("test");
        foundUser.setEmail("test@test.pl");
        foundUser.setActivationCode("1234");
        EasyMock.expect(userDAO.findUserById(1)).andReturn(foundUser);
        EasyMock.expect(userDAO.findUserByActivationCode("1234")).andReturn(foundUser);
        UserEntity savedUser = new UserEntity();
        savedUser.setId(1);
        savedUser.setUsername("test");
        savedUser.setEmail("test@test.pl");
        savedUser.setActivationCode(null);
        EasyMock.expect(userDAO.updateUser(savedUser)).andReturn(savedUser);
        RequestDispatcher requestDispatcher = PowerMock.createMock(RequestDispatcher.class);
        EasyMock.expect(request.getRequestDispatcher("/jsp/ActivationSuccess.jsp")).andReturn(requestDispatcher);
        requestDispatcher.forward(request, response);
        
        PowerMock.replayAll();
        
        accountActivationServlet.handleRequest(request, response); 
        
        PowerMock.verifyAll();
        
    }

}
