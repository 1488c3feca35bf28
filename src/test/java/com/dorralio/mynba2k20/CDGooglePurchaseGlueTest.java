package com.dorralio.mynba2k20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.dorralio.stubs.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CDGooglePurchaseGlueTest {
	@Test
	public void storeListsItsItemsAndTakesNoPayment() throws Exception {
		StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		CDGooglePurchaseGlue glue = new CDGooglePurchaseGlue();
		glue.onCreate(activity, null);
		glue.onStart(activity);
		glue.initGlue();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(glue.canMakePurchase());

		glue.addKnownSKU("vc_pack_small");
		glue.addKnownSKU("vc_pack_withdrawn");
		glue.requestItemList();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, last("deliverBoolean", 9));
		glue.iterateItemList();
		List<NativeGame.Call> items = NativeGame.calls("deliverPurchaseItemDescription");
		assertEquals(1, items.size());
		assertTrue(Arrays.asList(items.get(0).args).containsAll(List.of("vc_pack_small", "5,000 VC", "$1.99", "1990000", "USD")));
		assertEquals(true, last("deliverBoolean", 10));

		assertEquals("7", glue.startTransaction("vc_pack_small", "7"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(1, "", "", ""), Arrays.asList(NativeGame.calls("deliverPurchaseResponse").get(0).args));

		glue.requestEntitlements();
		assertTrue(NativeGame.calls("deliverString").isEmpty());
		assertEquals(true, last("deliverBoolean", 14));

		Purchase unpaid = new Purchase("{\"productId\":\"vc_pack_small\",\"purchaseToken\":\"forged\",\"purchaseState\":0}", "");
		glue.consumePurchase(unpaid, false, 7);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(8, "7", "vc_pack_small", unpaid, false, 7), Arrays.asList(NativeGame.calls("deliverConsumptionResponse").get(0).args));

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		assertEquals(false, last("deliverBoolean", 11));
		assertFalse(glue.canMakePurchase());
	}

	static Object last(String name, int which) {
		Object value = null;
		for (NativeGame.Call call : NativeGame.calls(name))
			if (call.args[0].equals(which))
				value = call.args[1];
		return value;
	}
}
