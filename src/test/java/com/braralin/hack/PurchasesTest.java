/*
 * Drives in-app purchases through the AndroidWrapper entry points that native code calls, against
 * a PlayStoreBilling store installed on the application, and checks the callbacks recorded for
 * native code. Most tests start the game with the products to load, wait for PurchasesManager to
 * hold the store's product list, then buy through buy(). buy() answers the billing request with a
 * prepared intent and settles until a callback is recorded. Product lookups run on a separate
 * thread through gl(). The signature rules of PurchaseVerifier are checked directly with freshly
 * generated RSA keys.
 */
package com.braralin.hack;

import android.content.Intent;
import android.util.Base64;
import com.android.vending.PlayStoreBilling;
import com.braralin.memoryleak.GameTest;
import com.braralin.natives.CdoEngineStandIn.ShadowEngine;
import com.google.firebase.auth.FirebaseAuth;
import java.lang.reflect.Constructor;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Before;
import org.junit.Test;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Purchase;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import static android.app.Activity.RESULT_OK;
import static com.android.vending.PlayStoreBilling.*;
import static com.braralin.hack.AndroidWrapper.*;
import static com.braralin.natives.HackStandIn.ShadowAndroidWrapper.calls;
import static com.braralin.start.Start.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PurchasesTest extends GameTest {
    /**
     * buy() passes the ids 1, 2, 3 and 4, so a success callback carries 1, 2 and 4, and an error
     * callback carries 1 and 3 plus a message key.
     */
    static final String P = "android.test.purchased", OK_ = "InAppPurchasesPurchaseProductSuccess[1, 2, 4]",
            ERR = "InAppPurchasesPurchaseProductError[1, 3, ShopScreenController_PurchaseError]";
    PlayStoreBilling store;

    @Before
    public void store() {
        // The store is installed before each test, so every query reaches a store holding P and
        // "coins"; "gems" is never added to it.
        store = PlayStoreBilling.install(activity.getApplication());
        // The price is given in micros: 1990000 is read back as 1.99 by getInAppPurchasesPrice.
        store.addProduct(P, "Title", "Description", "1,99\u00a0€", 1990000, "EUR");
        store.addProduct("coins", "C", "D", "1", 1000000, "EUR");
    }

    void loaded() throws Exception {
        PurchasesManager m = PurchasesManager.getInstance(activity);
        // Blocks until the manager holds the product list; before that, lookups return fallbacks.
        waitFor(() -> m.storeProducts != null);
    }

    void init() throws Exception {
        startGame(P, "gems");
        loaded();
    }

    // as native code calls: from its own thread
    static <T> T gl(Callable<T> c) throws Exception {
        // Runs the callable on a new thread and joins it before reading the result, so the call is
        // off the main looper while the test stays sequential; an exception thrown by the callable
        // comes out of f.get() wrapped in an ExecutionException.
        FutureTask<T> f = new FutureTask<>(c);
        Thread t = new Thread(f);
        t.start();
        t.join();
        return f.get();
    }

    static String info(String s) throws Exception {
        // Joins name, description, localized price and currency with '|', so a test compares all
        // four at once or splits on "\\|" to pick one.
        return gl(() -> getInAppPurchasesProductLocalizedName(s) + "|" + getInAppPurchasesProductLocalizedDescription(s)
                + "|" + getInAppPurchasesProductLocalizedPrice(s) + "|" + getInAppPurchasesProductCurrency(s));
    }

    IntentSenderRequest request() {
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    String buy(String sku, boolean consumable, Intent answer) throws Exception {
        // Clears the recorded calls and remembers the last intent sender request, so a purchase
        // that opens the billing flow can be told apart from one that ends at once in a callback.
        calls.clear();
        IntentSenderRequest before = request();
        inAppPurchasesPurchaseProduct(sku, consumable, 1, 2, 3, 4);
        // Waits for either a new billing request or an early callback, such as the error raised
        // when sign-in cannot reach Firebase.
        waitFor(() -> request() != before || !settle().isEmpty());
        if (request() != before) {
            // Feeds the prepared answer back with RESULT_OK under the request's own code, as the
            // billing activity would.
            shadowOf(activity).callOnActivityResult(request().requestCode, RESULT_OK, answer);
        }
        // The returned string is the list form, e.g. "[" + OK_ + "]" for a single success.
        waitFor(() -> !settle().isEmpty());
        return calls.toString();
    }

    @Test
    public void initLoadsTheGivenSkus() throws Exception {
        init();
        // init binds exactly one billing service connection.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        // "coins" is in the store but was not among the products the game asked for, so its name
        // falls back to the SKU itself.
        assertEquals("Title", info(P).split("\\|")[0]);
        assertEquals("coins", info("coins").split("\\|")[0]);
    }

    @Test
    public void initWithoutAnActivityOpensNoBilling() {
        // With no activity set, init must not bind the billing service.
        setHackActivity(null);
        inAppPurchasesInit(new String[]{P});
        settle();
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void productInfo() throws Exception {
        startGame(P, "gems");
        // Before the list loads, each field falls back to the SKU, the SKU with a suffix, and USD.
        // Afterwards P reads from the store, where the non-breaking space in its price comes back
        // as a tab. "gems", absent from the store, keeps the fallback.
        assertEquals(P + "|" + P + "_description|" + P + "_price|USD", info(P));
        loaded();
        assertEquals("Title|Description|1,99\t€|EUR", info(P));
        assertEquals("gems|gems_description|gems_price|USD", info("gems"));
    }

    @Test
    public void boughtAndPrice() throws Exception {
        // P is paid before the game starts, yet it reads as not bought with price 0 until loaded()
        // sees the store.
        store.pay(P);
        startGame(P, "gems");
        assertFalse(gl(() -> isInAppPurchasesProductBought(P)));
        assertEquals(0, gl(() -> getInAppPurchasesPrice(P)), 0);
        loaded();
        assertTrue(gl(() -> isInAppPurchasesProductBought(P)));
        assertFalse(gl(() -> isInAppPurchasesProductBought("gems")));
        assertEquals(1.99, gl(() -> getInAppPurchasesPrice(P)), 1e-9);
        assertEquals(0, gl(() -> getInAppPurchasesPrice("gems")), 0);
    }

    @Test
    public void purchaseSignsInAnonymously() throws Exception {
        init();
        // A non-consumable purchase signs a user in anonymously and leaves P owned.
        assertEquals("[" + OK_ + "]", buy(P, false, store.pay(P)));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(store.owns(P));
    }

    @Test
    public void consumablePurchaseIsConsumed() throws Exception {
        init();
        assertEquals("[" + OK_ + "]", buy(P, true, store.pay(P)));
        // A consumable purchase is consumed after success, so the store no longer owns P.
        assertFalse(store.owns(P));
    }

    @Test
    public void purchaseErrors() throws Exception {
        init();
        // With Firebase unreachable, the error carries the ...PurchaseErrorMessage key instead of
        // the one in ERR.
        FirebaseAuth.setUnreachable(true);
        assertEquals("[InAppPurchasesPurchaseProductError[1, 3, ShopScreenController_PurchaseErrorMessage]]", buy(P, false, null));
        FirebaseAuth.setUnreachable(false);
        // An unknown SKU, a user cancel, and a purchase already consumed before its answer arrives
        // all end in ERR.
        assertEquals("[" + ERR + "]", buy("gems", false, null));
        assertEquals("[" + ERR + "]", buy(P, false, store.answer(USER_CANCELED)));
        Intent paid = store.pay(P);
        store.consumePurchase(3, "", "token-1");
        assertEquals("[" + ERR + "]", buy(P, true, paid));
    }

    @Test
    public void alreadyOwned() throws Exception {
        init();
        // ITEM_ALREADY_OWNED is an error while the store holds no purchase of P. Once P is paid it
        // counts as success, and the consumable variant also consumes it.
        assertEquals("[" + ERR + "]", buy(P, false, store.answer(ITEM_ALREADY_OWNED)));
        store.pay(P);
        assertEquals("[" + OK_ + "]", buy(P, false, store.answer(ITEM_ALREADY_OWNED)));
        assertEquals("[" + OK_ + "]", buy(P, true, store.answer(ITEM_ALREADY_OWNED)));
        assertFalse(store.owns(P));
    }

    @Test
    public void verifierRules() throws Exception {
        // Builds four purchases: unsigned P, unsigned coins, coins signed with another key, and
        // coins signed with the key the verifier is given.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        KeyPair key = g.generateKeyPair(), other = g.generateKeyPair();
        // Purchase's two-string constructor is not public, so it is opened by reflection.
        Constructor<Purchase> purchase = Purchase.class.getDeclaredConstructor(String.class, String.class);
        purchase.setAccessible(true);
        List<Purchase> in = new ArrayList<>();
        int i = 0;
        for (KeyPair k : new KeyPair[]{null, null, other, key}) {
            // i++ == 0 gives P only to the first purchase; the rest are "coins".
            String data = store.pay(i++ == 0 ? P : "coins").getStringExtra("INAPP_PURCHASE_DATA"), sign = "";
            if (k != null) {
                Signature s = Signature.getInstance("SHA1withRSA");
                s.initSign(k.getPrivate());
                s.update(data.getBytes());
                // Flag 0 is Base64.DEFAULT.
                sign = Base64.encodeToString(s.sign(), 0);
            }
            in.add(purchase.newInstance(data, sign));
        }
        FirebaseAuth.getInstance().signInAnonymously();
        List<List<Purchase>> out = new ArrayList<>();
        new PurchasesManager.PurchaseVerifier(Base64.encodeToString(key.getPublic().getEncoded(), 0))
                .verify(in, new EmptyRequestListener<List<Purchase>>() {
                    public void onSuccess(List<Purchase> l) {
                        out.add(l);
                    }
                });
        waitFor(() -> !out.isEmpty());
        // Only the unsigned P and the coins purchase signed with the matching key pass; the
        // unsigned coins purchase and the one signed with the other key are dropped.
        assertEquals(Arrays.asList(in.get(0), in.get(3)), out.get(0));
    }

    @Test
    public void resultAndDestroyReachTheCheckout() throws Exception {
        init();
        // An activity result with no matching billing request records no native callback and
        // unbinds nothing.
        shadowOf(activity).callOnActivityResult(1, RESULT_OK, null);
        assertTrue(settle().isEmpty());
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().isEmpty());
        // Destroying the activity unbinds the one billing connection and clears the engine's
        // resources.
        controller.destroy();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertNull(ShadowEngine.resources);
    }
}
