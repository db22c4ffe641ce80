/*
 * Unit tests fix how ActivationCodeHandler turns user input into a normalized MAC address, with
 * every collaborator replaced by a PowerMock/EasyMock mock. Each getMacAddress test records
 * expectations on the mocks and switches them to replay. It then calls the handler once and checks
 * both the returned value and that exactly the recorded calls happened. The tests are grouped by
 * the ACTIVATION_METHOD feature value the product service returns: null, an unrecognized string,
 * MAC_OR_CODE, MAC and CODE. Each group feeds a valid MAC, an invalid MAC, a valid code, a
 * malformed code and a code whose regenerated form does not match. A final test checks
 * formatMacAddress on its own.
 */
package pl.solrivo.restserver.service.impl;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import pl.solrivo.codegenerator.GCActivationCodeGenerator;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.rest.validator.ActivationCodeValidator;
import pl.solrivo.restserver.rest.validator.MacAddressValidator;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

/**
 * PowerMockRunner loads the class named in PrepareForTest through PowerMock's class loader.
 * Because all mocks are created through PowerMock, replayAll and verifyAll act on every one of
 * them without listing them.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(ActivationCodeHandler.class)
public class ActivationCodeHandlerTests {

    /**
     * The handler under test is rebuilt before every test, so no injected collaborator or recorded
     * expectation carries over between cases.
     */
    private ActivationCodeHandler activationCodeHandler;
    /**
     * Decides whether the input is a MAC address. In these tests it is consulted first unless the
     * activation method is CODE, where it must not be called at all.
     */
    private MacAddressValidator macAddressValidator;
    /**
     * Decides whether the input has activation-code form. It is consulted after a rejected MAC
     * when the method is null, unrecognized or MAC_OR_CODE, alone when the method is CODE, and
     * never when it is MAC.
     */
    private ActivationCodeValidator activationCodeValidator;
    /**
     * The tests use decodeCode and generateCode as a round trip: a code counts as genuine only if
     * regenerating it from the decoded data gives back the same string.
     */
    private GCActivationCodeGenerator activationCodeGenerator;
    /**
     * Supplies the ACTIVATION_METHOD feature value that decides which validators the handler may
     * use for a given input.
     */
    private ProductManagementService productManagementService;

    @Before
    public void setUp() {
        // setUp runs before each test, so every case starts from a fresh handler and mocks that
        // have no expectations yet.
        activationCodeHandler = new ActivationCodeHandler();
        
        // createMock gives default, non-nice mocks, so any call without a recorded expectation
        // fails the test at once. The expectations in each test are therefore the complete list of
        // calls the handler may make on that path.
        macAddressValidator = PowerMock.createMock(MacAddressValidator.class);
        activationCodeHandler.setMacAddressValidator(macAddressValidator);
        activationCodeValidator = PowerMock.createMock(ActivationCodeValidator.class);
        activationCodeHandler.setActivationCodeValidator(activationCodeValidator);
        activationCodeGenerator = PowerMock.createMock(GCActivationCodeGenerator.class);
        activationCodeHandler.setActivationCodeGenerator(activationCodeGenerator);
        
        // All four mocks are injected through setters before any expectation is recorded.
        // Expectations are added per test, after setUp has wired the handler.
        productManagementService = PowerMock.createMock(ProductManagementService.class);
        activationCodeHandler.setProductManagementService(productManagementService);
    }
    
    /**
     * No expectations are recorded, so every mock rejects all calls after replay. A null input
     * must therefore return null before the handler reads the activation method or touches a
     * validator.
     */
    @Test
    public void testgetMacAddressNullActivationCode() throws InvalidSessionException {
        
        // given
        // nothing
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress(null);
        
        // then
        Assert.assertEquals(null, response);
        
        // Nothing was expected, so verifyAll adds little here. The real check is that no
        // unexpected call failed during getMacAddress.
        PowerMock.verifyAll();
        
    }
    
    /**
     * An empty string must short-circuit to null the same way a null input does, with no
     * collaborator called.
     */
    @Test
    public void testgetMacAddressEmptyActivationCode() throws InvalidSessionException {
        
        // given
        // nothing
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }
    
    /**
     * With an undefined (null) activation method, both kinds of input stay acceptable. A MAC that
     * passes its validator is returned at once.
     */
    @Test
    public void testgetMacAddressCorrectMacAddressForUndefinedActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn(null);
        // No activationCodeValidator expectation is recorded, so once the MAC validator accepts,
        // the handler must not go on to test the code form.
        EasyMock.expect(macAddressValidator.validate("00:02:D1:06:CD:80")).andReturn(true);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("00:02:D1:06:CD:80");
        
        // then
        Assert.assertEquals("00:02:D1:06:CD:80", response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressCorrectMacAddressWithWhiteSpaces() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn(null);
        // The validator is expected with "00:02:D1:06:CD:80", and EasyMock matches arguments by
        // equals. The handler must therefore trim "  00:02:D1:06:CD:80 " before validating, and
        // the trimmed MAC is also what it returns.
        EasyMock.expect(macAddressValidator.validate("00:02:D1:06:CD:80")).andReturn(true);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("  00:02:D1:06:CD:80 ");
        
        // then
        Assert.assertEquals("00:02:D1:06:CD:80", response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressIncorrectMacAddressForUndefinedActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn(null);
        // A rejected MAC falls through to the code validator with the same string. When both
        // reject, the result is null, and any decode or generate call would fail the test.
        EasyMock.expect(macAddressValidator.validate("00:02:D1:06:CD:8Z")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("00:02:D1:06:CD:8Z")).andReturn(false);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("00:02:D1:06:CD:8Z");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressCorrectActivationCodeForUndefinedActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn(null);
        // Trace: the MAC validator rejects "aabo-cbyo-raaq" and the code validator accepts it.
        // decodeCode yields "0002D106CD8000000000", whose first twelve characters, split into
        // pairs and joined with colons, give "00:02:D1:06:CD:80". generateCode with that MAC
        // rebuilds the same code, so the handler returns the MAC.
        EasyMock.expect(macAddressValidator.validate("aabo-cbyo-raaq")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaq")).andReturn(true);
        EasyMock.expect(activationCodeGenerator.decodeCode("aabo-cbyo-raaq")).andReturn("0002D106CD8000000000");
        // times(2) changes the decodeCode expectation to exactly two calls, and verifyAll fails on
        // one or three. The checksum tests allow only one, so the second decode may happen only
        // when the regenerated code matches the input.
        EasyMock.expectLastCall().times(2);
        // The second argument is tied to the decoded characters after the MAC digits. Here they
        // are all zeros and "0" is expected; the checksum tests change them and expect "32"
        // instead.
        EasyMock.expect(activationCodeGenerator.generateCode("00:02:D1:06:CD:80", "0")).andReturn("aabo-cbyo-raaq");
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaq");
        
        // then
        Assert.assertEquals("00:02:D1:06:CD:80", response);
        
        
        
        // verifyAll confirms that every recorded call happened with its count, including both
        // decodeCode calls.
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressCorrectActivationCodeWithWhiteSpaces() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn(null);
        // Trimming applies to codes as well: every mock expects "aabo-cbyo-raaq" without the
        // spaces around the input, and the MAC it yields is returned as in the untrimmed case.
        EasyMock.expect(macAddressValidator.validate("aabo-cbyo-raaq")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaq")).andReturn(true);
        EasyMock.expect(activationCodeGenerator.decodeCode("aabo-cbyo-raaq")).andReturn("0002D106CD8000000000");
        EasyMock.expectLastCall().times(2);
        EasyMock.expect(activationCodeGenerator.generateCode("00:02:D1:06:CD:80", "0")).andReturn("aabo-cbyo-raaq");
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("  aabo-cbyo-raaq ");
        
        // then
        Assert.assertEquals("00:02:D1:06:CD:80", response);
        
        
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressIncorrectActivationCodeForUndefinedActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn(null);
        // "aabo-cbyo-raaql" has one character more than the accepted code. The mocked code
        // validator rejects it, and from then on no decode or generate call is allowed.
        EasyMock.expect(macAddressValidator.validate("aabo-cbyo-raaql")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaql")).andReturn(false);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaql");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }

    /**
     * Checksum-mismatch case: the input passes the code validator, but regenerating it does not
     * give the same code.
     */
    @Test
    public void testgetMacAddressActivationCodeWithIncorrectChecksumUndefinedActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn(null);
        EasyMock.expect(macAddressValidator.validate("aabo-cbyo-raaq")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaq")).andReturn(true);
        // The decoded string differs from the good case only after the twelve MAC digits. The
        // handler still derives "00:02:D1:06:CD:80" but must pass "32" as the second argument, and
        // decodeCode is expected only once.
        EasyMock.expect(activationCodeGenerator.decodeCode("aabo-cbyo-raaq")).andReturn("0002D106CD8020000000");
        // The regenerated "easq-cjzo-warn" differs from the input "aabo-cbyo-raaq", so the handler
        // must reject the code and return null rather than the decoded MAC.
        EasyMock.expect(activationCodeGenerator.generateCode("00:02:D1:06:CD:80", "32")).andReturn("easq-cjzo-warn");
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaq");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }

    /**
     * "heh" is not a recognized method name. These expectations mirror the null case, so an
     * unrecognized value must behave like an undefined one, with both validators in play.
     */
    @Test
    public void testgetMacAddressCorrectMacAddressForIncorrectlyDefinedActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("heh");
        EasyMock.expect(macAddressValidator.validate("00:02:D1:06:CD:80")).andReturn(true);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("00:02:D1:06:CD:80");
        
        // then
        Assert.assertEquals("00:02:D1:06:CD:80", response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressIncorrectMacAddressForIncorrectlyDefinedActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("heh");
        // As with a null method, an invalid MAC under an unrecognized method still reaches the
        // code validator before null is returned.
        EasyMock.expect(macAddressValidator.validate("00:02:D1:06:CD:8Z")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("00:02:D1:06:CD:8Z")).andReturn(false);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("00:02:D1:06:CD:8Z");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressCorrectActivationCodeForIncorrectlyDefinedActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("heh");
        EasyMock.expect(macAddressValidator.validate("aabo-cbyo-raaq")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaq")).andReturn(true);
        // A good code under an unrecognized method needs the same full round trip, including the
        // two decodeCode calls.
        EasyMock.expect(activationCodeGenerator.decodeCode("aabo-cbyo-raaq")).andReturn("0002D106CD8000000000");
        EasyMock.expectLastCall().times(2);
        EasyMock.expect(activationCodeGenerator.generateCode("00:02:D1:06:CD:80", "0")).andReturn("aabo-cbyo-raaq");
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaq");
        
        // then
        Assert.assertEquals("00:02:D1:06:CD:80", response);
        
        // Any extra or missing collaborator call on the unrecognized-method path fails here, even
        // though the returned MAC was already asserted.
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressIncorrectActivationCodeForIncorrectlyDefinedActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("heh");
        // A malformed code under an unrecognized method stops at the code validator, with no
        // decode attempted.
        EasyMock.expect(macAddressValidator.validate("aabo-cbyo-raaql")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaql")).andReturn(false);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaql");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }

    @Test
    public void testgetMacAddressActivationCodeWithIncorrectChecksumForIncorrectlyDefinedActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("heh");
        EasyMock.expect(macAddressValidator.validate("aabo-cbyo-raaq")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaq")).andReturn(true);
        // The checksum mismatch must be rejected under an unrecognized method exactly as under a
        // null one.
        EasyMock.expect(activationCodeGenerator.decodeCode("aabo-cbyo-raaq")).andReturn("0002D106CD8020000000");
        EasyMock.expect(activationCodeGenerator.generateCode("00:02:D1:06:CD:80", "32")).andReturn("easq-cjzo-warn");
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaq");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }

    /**
     * An explicit MAC_OR_CODE records the same expectations as the null and "heh" groups. The
     * stated method and both fallbacks therefore share one path: MAC validator first, code
     * validator second.
     */
    @Test
    public void testgetMacAddressCorrectMacAddressForMacOrCodeActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("MAC_OR_CODE");
        EasyMock.expect(macAddressValidator.validate("00:02:D1:06:CD:80")).andReturn(true);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("00:02:D1:06:CD:80");
        
        // then
        Assert.assertEquals("00:02:D1:06:CD:80", response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressIncorrectMacAddressForMacOrCodeActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("MAC_OR_CODE");
        // Under MAC_OR_CODE, a string the MAC validator rejects must still be offered to the code
        // validator.
        EasyMock.expect(macAddressValidator.validate("00:02:D1:06:CD:8Z")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("00:02:D1:06:CD:8Z")).andReturn(false);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("00:02:D1:06:CD:8Z");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressCorrectActivationCodeForMacOrCodeActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("MAC_OR_CODE");
        EasyMock.expect(macAddressValidator.validate("aabo-cbyo-raaq")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaq")).andReturn(true);
        // A good code under MAC_OR_CODE goes through the same decode, regenerate and compare
        // sequence, with decodeCode called twice.
        EasyMock.expect(activationCodeGenerator.decodeCode("aabo-cbyo-raaq")).andReturn("0002D106CD8000000000");
        EasyMock.expectLastCall().times(2);
        EasyMock.expect(activationCodeGenerator.generateCode("00:02:D1:06:CD:80", "0")).andReturn("aabo-cbyo-raaq");
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaq");
        
        // then
        Assert.assertEquals("00:02:D1:06:CD:80", response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressIncorrectActivationCodeForMacOrCodeActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("MAC_OR_CODE");
        // A malformed code is rejected by the code validator, and the MAC_OR_CODE path then ends
        // in null with no decode.
        EasyMock.expect(macAddressValidator.validate("aabo-cbyo-raaql")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaql")).andReturn(false);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaql");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }

    @Test
    public void testgetMacAddressActivationCodeWithIncorrectChecksumForMacOrCodeActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("MAC_OR_CODE");
        EasyMock.expect(macAddressValidator.validate("aabo-cbyo-raaq")).andReturn(false);
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaq")).andReturn(true);
        // The MAC_OR_CODE group repeats the mismatch case: same decoded MAC, argument "32", a
        // different regenerated code, and a null result.
        EasyMock.expect(activationCodeGenerator.decodeCode("aabo-cbyo-raaq")).andReturn("0002D106CD8020000000");
        EasyMock.expect(activationCodeGenerator.generateCode("00:02:D1:06:CD:80", "32")).andReturn("easq-cjzo-warn");
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaq");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }

    /**
     * Under MAC only the MAC validator counts. A valid MAC is returned unchanged, as in the other
     * groups.
     */
    @Test
    public void testgetMacAddressCorrectMacAddressForMacActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("MAC");
        EasyMock.expect(macAddressValidator.validate("00:02:D1:06:CD:80")).andReturn(true);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("00:02:D1:06:CD:80");
        
        // then
        Assert.assertEquals("00:02:D1:06:CD:80", response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressIncorrectMacAddressForMacActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("MAC");
        // No code-validator expectation exists, so under MAC a rejected string must end at null
        // without the second validator being asked.
        EasyMock.expect(macAddressValidator.validate("00:02:D1:06:CD:8Z")).andReturn(false);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("00:02:D1:06:CD:8Z");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }

    @Test
    public void testgetMacAddressActivationCodeForMacActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("MAC");
        // Even a well-formed activation code yields null under MAC. The handler may call only the
        // MAC validator, and any decode would fail the test.
        EasyMock.expect(macAddressValidator.validate("aabo-cbyo-raaq")).andReturn(false);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaq");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressCorrectMacAddressForCodeActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("CODE");
        // Under CODE the MAC validator has no expectation, so the handler must skip it entirely. A
        // genuine MAC goes to the code validator, is rejected, and yields null.
        EasyMock.expect(activationCodeValidator.validate("00:02:D1:06:CD:80")).andReturn(false);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("00:02:D1:06:CD:80");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressIncorrectMacAddressForCodeActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("CODE");
        // An invalid MAC under CODE follows the same single-validator path and also returns null.
        EasyMock.expect(activationCodeValidator.validate("00:02:D1:06:CD:8Z")).andReturn(false);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("00:02:D1:06:CD:8Z");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }

    @Test
    public void testgetMacAddressCorrectActivationCodeForCodeActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("CODE");
        // Under CODE the path starts at the code validator. The rest of the round trip matches the
        // other methods, including the two decodeCode calls.
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaq")).andReturn(true);
        EasyMock.expect(activationCodeGenerator.decodeCode("aabo-cbyo-raaq")).andReturn("0002D106CD8000000000");
        EasyMock.expectLastCall().times(2);
        EasyMock.expect(activationCodeGenerator.generateCode("00:02:D1:06:CD:80", "0")).andReturn("aabo-cbyo-raaq");
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaq");
        
        // then
        Assert.assertEquals("00:02:D1:06:CD:80", response);
        
        PowerMock.verifyAll();
        
    }
    
    @Test
    public void testgetMacAddressIncorrectActivationCodeForCodeActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("CODE");
        // A malformed code under CODE is refused by the code validator alone, with neither the MAC
        // validator nor the generator touched.
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaql")).andReturn(false);
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaql");
        
        // then
        Assert.assertEquals(null, response);
        
        PowerMock.verifyAll();
        
    }

    @Test
    public void testgetMacAddressActivationCodeWithIncorrectChecksumForCodeActivationMethod() throws InvalidSessionException {
        
        // given
        EasyMock.expect(productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD)).andReturn("CODE");
        // The CODE group repeats the mismatch case. A code validator that accepts still leads to
        // null when the regenerated code differs.
        EasyMock.expect(activationCodeValidator.validate("aabo-cbyo-raaq")).andReturn(true);
        EasyMock.expect(activationCodeGenerator.decodeCode("aabo-cbyo-raaq")).andReturn("0002D106CD8020000000");
        EasyMock.expect(activationCodeGenerator.generateCode("00:02:D1:06:CD:80", "32")).andReturn("easq-cjzo-warn");
        PowerMock.replayAll();
        
        // when
        String response = activationCodeHandler.getMacAddress("aabo-cbyo-raaq");
        
        // then
        Assert.assertEquals(null, response);
        
        // Verification here also confirms that the MAC validator was never called under CODE.
        PowerMock.verifyAll();
        
    }
    
    /**
     * formatMacAddress is called directly, with no mock expectations and no replay, because it
     * uses no collaborator.
     */
    @Test
    public void testFormatMacAddress() {
        
        // A null MAC must pass through as null rather than raise an error.
        Assert.assertEquals(activationCodeHandler.formatMacAddress(null), null);
        
        Assert.assertEquals(activationCodeHandler.formatMacAddress("01:23:45:67:89:AB"), "01:23:45:67:89:AB");
        Assert.assertEquals(activationCodeHandler.formatMacAddress("01:23:45:67:89:ab"), "01:23:45:67:89:AB");
        // Hyphens are accepted as separators and come out as colons, so "01-23-45-67-89-ab"
        // becomes "01:23:45:67:89:AB".
        Assert.assertEquals(activationCodeHandler.formatMacAddress("01-23-45-67-89-AB"), "01:23:45:67:89:AB");
        Assert.assertEquals(activationCodeHandler.formatMacAddress("01-23-45-67-89-ab"), "01:23:45:67:89:AB");
        // Twelve unseparated digits are split into pairs, and lower-case letters are upper-cased:
        // "0123456789ab" becomes "01:23:45:67:89:AB".
        Assert.assertEquals(activationCodeHandler.formatMacAddress("0123456789AB"), "01:23:45:67:89:AB");
        Assert.assertEquals(activationCodeHandler.formatMacAddress("0123456789ab"), "01:23:45:67:89:AB");
        
    }
    
}
