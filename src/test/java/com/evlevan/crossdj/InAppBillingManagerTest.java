/*
 * Tests what InAppBillingManager reports as owned against the InAppBillingService in this test
 * tree, whose owned set the tests fill through OwnedItems. The owned set, FULL_APP and the
 * manager's results are static and outlive a test, so tearDown empties the set, resets FULL_APP
 * and builds one more manager to refresh what billing reported. A purchase counts only when
 * billing lists the SKU after a result with request code 10001; the result's own response code
 * never makes a pack owned.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.OwnedItems;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingManagerTest {

	private final List<String> successes = new ArrayList<String>();

	private InAppBillingManager manager() {
		InAppBillingManager manager = new InAppBillingManager(RuntimeEnvironment.getApplication());
		// Each announced SKU is recorded so a test can count announcements.
		manager.registerInAppBillingListener(sku -> successes.add(sku));
		return manager;
	}

	/** A forged "OK" purchase result, as Play would send it. */
	private static Intent okResult() {
		return new Intent().putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK);
	}

	@After
	public void tearDown() {
		OwnedItems.get().clear();
		InAppBillingManager.FULL_APP = false;
		manager(); // forgets what the test made billing report
	}

	@Test
	public void billingAnswersUnpaidAndAPurchaseIsRefused() {
		InAppBillingManager manager = manager();
		InAppBillingManager.FULL_APP = false; // as in the free package
		assertTrue(InAppBillingManager.IS_SUPPORTED);
		for (InAppDesc pack : InAppBillingManager.inAppInformation.values()) {
			assertFalse(pack.getSku(), pack.isOwnedByUser());
			assertFalse(pack.getSku(), InAppBillingManager.isPackPurchased(pack.getSku()));
		}
		assertTrue(InAppBillingManager.shouldDisplayAds());
		// the non-free package shows no ads and hides the store, but buys nothing
		InAppBillingManager.FULL_APP = true;
		assertFalse(InAppBillingManager.shouldDisplayAds());
		assertFalse(InAppBillingManager.isPackPurchased("automix"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With FULL_APP set, buyInapp starts no purchase flow: the activity receives no
		// IntentSender request.
		manager.buyInapp("automix", activity);
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		// whatever comes back through the activity, only billing decides what is owned
		assertTrue(manager.handleActivityResult(10001, Activity.RESULT_OK, okResult()));
		assertFalse(manager.handleActivityResult(1, Activity.RESULT_OK, okResult()));
		assertFalse(InAppBillingManager.isPackPurchased("automix"));
		assertTrue(successes.isEmpty());
	}

	@Test
	public void aPackBillingReportsOwnedAfterThePurchaseIsAnnouncedOnce() {
		InAppBillingManager manager = manager();
		// Only the owned set changes; the result with request code 10001 makes the manager ask
		// billing again, and only then is sampler owned.
		OwnedItems.get().add("sampler");
		assertTrue(manager.handleActivityResult(10001, Activity.RESULT_OK, okResult()));
		assertTrue(InAppBillingManager.isPackPurchased("sampler"));
		assertFalse(InAppBillingManager.isPackPurchased("automix"));
		assertEquals(List.of("sampler"), successes);
		// A second identical result finds sampler already known, so it is not announced again.
		manager.handleActivityResult(10001, Activity.RESULT_OK, okResult());
		assertEquals(List.of("sampler"), successes);
	}
}
