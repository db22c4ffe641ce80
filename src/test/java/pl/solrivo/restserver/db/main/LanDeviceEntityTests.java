/*
 * JUnit 4 tests of how LanDeviceEntity keeps its set of ShareEntity objects: adding a share
 * directly, from a UserEntity or from an email, and removing one by object, by email or by user.
 * Each test builds a device, checks the count after every change, then compares the whole set with
 * an expected LinkedHashSet. Set.equals ignores order, so only membership is checked. The expected
 * shares are built with ShareEntity constructors, so the checks rely on ShareEntity equality.
 */
package pl.solrivo.restserver.db.main;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

public class LanDeviceEntityTests {
	
	@Test
	public void testAddShareByShareObject() {
		LanDeviceEntity device = new LanDeviceEntity();
		// A new device is expected to return an empty, non-null share set.
		assertEquals(0, device.getShares().size());

		ShareEntity share1 = new ShareEntity(1);
		device.addShare(share1);
		
		assertEquals(1, device.getShares().size());
		
		ShareEntity share2 = new ShareEntity(2);
		device.addShare(share2);
		
		assertEquals(2, device.getShares().size());
		
		Set<ShareEntity> expectedShares = new LinkedHashSet<>();
		expectedShares.add(share1);
		expectedShares.add(share2);
		
		assertEquals(expectedShares, device.getShares());
	}
	
	@Test
	public void testAddShareByUserObject() {
		LanDeviceEntity device = new LanDeviceEntity();
		assertEquals(0, device.getShares().size());
		
		UserEntity user1 = new UserEntity(1, "user1", "user1@test.com", null);
		user1.setProduct(new ProductEntity());

		device.addShare(user1);
		
		assertEquals(1, device.getShares().size());
		
		UserEntity user2 = new UserEntity(2, "user2", "user2@test.com", null);
		user2.setProduct(new ProductEntity());
		device.addShare(user2);
		
		assertEquals(2, device.getShares().size());
		
		Set<ShareEntity> expectedShares = new LinkedHashSet<>();
		// addShare(user) is expected to create a share with no id, the user's email, this device
		// and the user itself.
		expectedShares.add(new ShareEntity(null, "user1@test.com", device, user1));
		expectedShares.add(new ShareEntity(null, "user2@test.com", device, user2));
		
		assertEquals(expectedShares, device.getShares());
	}
	
	@Test
	public void testAddShareByEmail() {
		LanDeviceEntity device = new LanDeviceEntity();
		assertEquals(0, device.getShares().size());

		device.addShare("user1@test.com");
		
		assertEquals(1, device.getShares().size());
		
		device.addShare("user2@test.com");
		
		assertEquals(2, device.getShares().size());
		
		Set<ShareEntity> expectedShares = new LinkedHashSet<>();
		// A share added by email is expected to carry the device and no user.
		expectedShares.add(new ShareEntity(null, "user1@test.com", device, null));
		expectedShares.add(new ShareEntity(null, "user2@test.com", device, null));
		
		assertEquals(expectedShares, device.getShares());
	}
	
	@Test
	public void testRemoveShareByObject() {
		Set<ShareEntity> shares = new LinkedHashSet<>();
		
		ShareEntity share1 = new ShareEntity(1);
		shares.add(share1);
		
		ShareEntity share2 = new ShareEntity(2);
		shares.add(share2);
		
		ShareEntity share3 = new ShareEntity(3);
		shares.add(share3);

		LanDeviceEntity device = new LanDeviceEntity();
		device.setShares(shares);
		
		assertEquals(3, device.getShares().size());
		
		// Removal matches by equality with the given share, which should leave share1 and share3.
		device.removeShare(share2);
		
		assertEquals(2, device.getShares().size());
		
		Set<ShareEntity> expectedShares = new LinkedHashSet<>();
		expectedShares.add(share1);
		expectedShares.add(share3);
		
		assertEquals(expectedShares, device.getShares());
	}

	@Test
	public void testRemoveShareByEmail() {
		LanDeviceEntity device = new LanDeviceEntity();
		Set<ShareEntity> shares = new LinkedHashSet<>();
		device.setShares(shares);
		
		ShareEntity share1 = new ShareEntity(1);
		shares.add(share1);
		
		UserEntity user1 = new UserEntity(1);
		user1.setProduct(new ProductEntity());
		
		// share2 has a user but no email, so removal by email is expected to skip a share whose
		// email is null.
		ShareEntity share2 = new ShareEntity(2, null, device, user1);
		shares.add(share2);
		
		ShareEntity share3 = new ShareEntity(3, "user3@test.com", device, null);
		shares.add(share3);

		// The same set is passed again; share4 is added after this call, yet four shares are
		// expected next, so the test depends on the device reflecting later changes to that set.
		device.setShares(shares);
		
		ShareEntity share4 = new ShareEntity(4, "user4@test.com", device, null);
		shares.add(share4);
		
		assertEquals(4, device.getShares().size());
		
		device.removeShare("user4@test.com");
		
		assertEquals(3, device.getShares().size());
		
		Set<ShareEntity> expectedShares = new LinkedHashSet<>();
		expectedShares.add(share1);
		expectedShares.add(share2);
		expectedShares.add(share3);
		
		assertEquals(expectedShares, device.getShares());
	}

	@Test
	public void testRemoveShareByUserObjct() {
		LanDeviceEntity device = new LanDeviceEntity();

		Set<ShareEntity> shares = new LinkedHashSet<>();
		device.setShares(shares);
		
		ShareEntity share1 = new ShareEntity(1);
		shares.add(share1);
		
		// share2 has an email but no user, so removal by user is expected to skip shares whose
		// user is null.
		ShareEntity share2 = new ShareEntity(2, "user2@test.com", device, null);
		shares.add(share2);
		
		UserEntity user3 = new UserEntity(3, "user3", "user3@test.com", null);
		user3.setProduct(new ProductEntity());
		
		ShareEntity share3 = new ShareEntity(3, null, device, user3);
		shares.add(share3);
		
		UserEntity user4 = new UserEntity(4, "user4", "user4@test.com", null);
		user4.setProduct(new ProductEntity());
		
		ShareEntity share4 = new ShareEntity(4, null, device, user4);
		shares.add(share4);
		
		assertEquals(4, device.getShares().size());
		
		// Only the share whose user is user4 is expected to go; share3, which has a different
		// user, stays.
		device.removeShare(user4);
		
		assertEquals(3, device.getShares().size());
		
		Set<ShareEntity> expectedShares = new LinkedHashSet<>();
		expectedShares.add(share1);
		expectedShares.add(share2);
		expectedShares.add(share3);
		
		assertEquals(expectedShares, device.getShares());
	}

}
