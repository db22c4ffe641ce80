/*
 * Tests how ChangePasswordServlet.handleRequest reacts to a password-change code, an optional new
 * password with its confirmation, and the outcome reported by the user service. A missing code
 * gives a 404. An unknown code forwards to InvalidChangePasswordCode.jsp. A known code with no
 * passwords shows ChangePassword.jsp. Submitted passwords go to
 * UserServiceImpl.changePasswordByCode: SUCCESS leads to PasswordChanged.jsp, while other statuses
 * show ChangePassword.jsp again with the status name set as a request attribute. Every test
 * records mock expectations, replays them, runs handleRequest once and verifies that all expected
 * calls happened.
 */
package pl.solrivo.restserver.service.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.easymock.EasyMock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse.ChangePasswordStatus;
import pl.solrivo.restserver.service.impl.UserServiceImpl;
import pl.solrivo.restserver.servlet.ChangePasswordServlet;

@RunWith(PowerMockRunner.class)
@PrepareForTest({ChangePasswordServlet.class})
public class ChangePasswordServletTests {
    
    // Fresh for every test. userService mocks the concrete UserServiceImpl class, and userDAO
    // answers the code lookup.
    private ChangePasswordServlet changePasswordServlet;
    private UserServiceImpl userService;
    private UserDAO userDAO;
    private HttpServletRequest request;
    private HttpServletResponse response;
    
    // Both collaborators go in through setters. The mocks are default EasyMock mocks, so a DAO,
    // service or request call that a test has not recorded fails that test.
    @Before
    public void setUp(){
        changePasswordServlet = new ChangePasswordServlet();
        
        userService = PowerMock.createMock(UserServiceImpl.class);
        changePasswordServlet.setUserService(userService);
        
        userDAO = PowerMock.createMock(UserDAO.class);
        changePasswordServlet.setUserDAO(userDAO);
        
        request = PowerMock.createMock(HttpServletRequest.class);
        response = PowerMock.createMock(HttpServletResponse.class);
    }

    // A null code must give only setStatus(404): no DAO lookup, no password reads, no forward.
    @Test
    public void testChangePasswordFailureEmptyCode() throws ServletException, IOException{
        EasyMock.expect(request.getParameter("code")).andReturn(null);
        response.setStatus(404);

        PowerMock.replayAll();

        changePasswordServlet.handleRequest(request, response);

        PowerMock.verifyAll();
    }
    
    // A known code with both password parameters null counts as a first visit. The servlet must
    // show the form and must not call the service.
    @Test
    public void testDisplayChangePasswordPage() throws ServletException, IOException{
        EasyMock.expect(request.getParameter("code")).andReturn("1234");
        EasyMock.expect(userDAO.findUserByChangePasswordCode("1234")).andReturn(new UserEntity(1));
        EasyMock.expect(request.getParameter("password")).andReturn(null);
        EasyMock.expect(request.getParameter("confirmPassword")).andReturn(null);
        RequestDispatcher requestDispatcher = PowerMock.createMock(RequestDispatcher.class);
        EasyMock.expect(request.getRequestDispatcher("/jsp/ChangePassword.jsp")).andReturn(requestDispatcher);
        requestDispatcher.forward(request, response);
        
        PowerMock.replayAll();
        
        changePasswordServlet.handleRequest(request, response);
        
        PowerMock.verifyAll();
    }
    
    // Both passwords are read and passed with the code to changePasswordByCode. A SUCCESS status
    // must forward to PasswordChanged.jsp without setting a status attribute.
    @Test
    public void testChangePasswordSuccessfuly() throws ServletException, IOException{
        EasyMock.expect(request.getParameter("code")).andReturn("1234");
        EasyMock.expect(userDAO.findUserByChangePasswordCode("1234")).andReturn(new UserEntity(1));
        EasyMock.expect(request.getParameter("password")).andReturn("test5A");
        EasyMock.expect(request.getParameter("confirmPassword")).andReturn("test5A");
        ChangePasswordResponse changePasswordResponse = new ChangePasswordResponse(ChangePasswordStatus.SUCCESS);
        EasyMock.expect(userService.changePasswordByCode("1234", "test5A", "test5A")).andReturn(changePasswordResponse);
        RequestDispatcher requestDispatcher = PowerMock.createMock(RequestDispatcher.class);
        EasyMock.expect(request.getRequestDispatcher("/jsp/PasswordChanged.jsp")).andReturn(requestDispatcher);
        requestDispatcher.forward(request, response);
        
        PowerMock.replayAll();
        
        changePasswordServlet.handleRequest(request, response);
        
        PowerMock.verifyAll();
    }
    
    // When the code lookup returns null, no password parameter is recorded. The servlet must
    // forward to the invalid-code page before reading the passwords.
    @Test
    public void testChangePasswordInvalidCode() throws ServletException, IOException{
        EasyMock.expect(request.getParameter("code")).andReturn("1234");
        EasyMock.expect(userDAO.findUserByChangePasswordCode("1234")).andReturn(null);
        RequestDispatcher requestDispatcher = PowerMock.createMock(RequestDispatcher.class);
        EasyMock.expect(request.getRequestDispatcher("/jsp/InvalidChangePasswordCode.jsp")).andReturn(requestDispatcher);
        requestDispatcher.forward(request, response);
        
        PowerMock.replayAll();
        
        changePasswordServlet.handleRequest(request, response);
        
        PowerMock.verifyAll();
    }
    
    // An ERROR status from the service must show the form again. The status name is stored under
    // the "status" request attribute, so the page can report it.
    @Test
    public void testChangePasswordFailureServiceError() throws ServletException, IOException{
        EasyMock.expect(request.getParameter("code")).andReturn("1234");
        EasyMock.expect(userDAO.findUserByChangePasswordCode("1234")).andReturn(new UserEntity(1));
        EasyMock.expect(request.getParameter("password")).andReturn("test5A");
        EasyMock.expect(request.getParameter("confirmPassword")).andReturn("test5A");
        ChangePasswordResponse changePasswordResponse = new ChangePasswordResponse(ChangePasswordStatus.ERROR);
        EasyMock.expect(userService.changePasswordByCode("1234", "test5A", "test5A")).andReturn(changePasswordResponse);
        RequestDispatcher requestDispatcher = PowerMock.createMock(RequestDispatcher.class);
        EasyMock.expect(request.getRequestDispatcher("/jsp/ChangePassword.jsp")).andReturn(requestDispatcher);
        // Recorded on the request mock: setAttribute must be called with exactly this key and the
        // status name "ERROR".
        request.setAttribute("status", "ERROR");
        requestDispatcher.forward(request, response);
        
        PowerMock.replayAll();
        
        changePasswordServlet.handleRequest(request, response);
        
        PowerMock.verifyAll();
    }
    
    // FAILED_NOTFOUNDUSER takes the same path as ERROR, with "FAILED_NOTFOUNDUSER" as the
    // attribute value. This shows the attribute holds the status name rather than a fixed message.
    @Test
    public void testChangePasswordFailureServiceNotFoundUser() throws ServletException, IOException{
        EasyMock.expect(request.getParameter("code")).andReturn("1234");
        EasyMock.expect(userDAO.findUserByChangePasswordCode("1234")).andReturn(new UserEntity(1));
        EasyMock.expect(request.getParameter("password")).andReturn("test5A");
        EasyMock.expect(request.getParameter("confirmPassword")).andReturn("test5A");
        ChangePasswordResponse changePasswordResponse = new ChangePasswordResponse(ChangePasswordStatus.FAILED_NOTFOUNDUSER);
        EasyMock.expect(userService.changePasswordByCode("1234", "test5A", "test5A")).andReturn(changePasswordResponse);
        RequestDispatcher requestDispatcher = PowerMock.createMock(RequestDispatcher.class);
        EasyMock.expect(request.getRequestDispatcher("/jsp/ChangePassword.jsp")).andReturn(requestDispatcher);
        request.setAttribute("status", "FAILED_NOTFOUNDUSER");
        requestDispatcher.forward(request, response);
        
        PowerMock.replayAll();
        
        changePasswordServlet.handleRequest(request, response);
        
        PowerMock.verifyAll();
    }
}
