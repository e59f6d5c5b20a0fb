/*
 * Wraps the Checkout billing library in one process-wide instance. getInstance stores the caller's
 * context, and setBilling and setSkus must be supplied before init. init starts an
 * ActivityCheckout and loads the SKU list and owned purchases into cached fields. The query
 * methods read those caches; when the caches are still empty, they start a reload on the main
 * looper and return a default for now. purchaseProduct makes sure a Firebase user exists, runs the
 * purchase flow and consumes consumable items, then reports through AndroidWrapper using the
 * caller's long handles. PurchaseVerifier checks each purchase's RSA signature, then asks a
 * Firebase function, and blocks until every answer has arrived.
 */
package com.braralin.hack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.braralin.cdoengine.JsonConverter;
import com.braralin.cdoengine.Locale;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableReference;
import com.google.firebase.functions.HttpsCallableResult;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BasePurchaseVerifier;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingException;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Purchases;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class PurchasesManager {
    /**
     * Created eagerly. getInstance overwrites the context on every call, so init uses whichever
     * context was passed last. init casts that context to Activity.
     */
    private static PurchasesManager instance = new PurchasesManager();

    public static PurchasesManager getInstance(Context context) {
        instance.context = context;
        return instance;
    }

    private PurchasesManager() {

    }

    Context context;

    public Billing getBilling() {
        return billing;
    }

    public void setBilling(Billing billing) {
        this.billing = billing;
    }

    /**
     * Must be set before init, because Checkout.forActivity is built from it.
     */
    Billing billing;

    public List<String> getSkus() {
        return skus;
    }

    public void setSkus(List<String> skus) {
        this.skus = skus;
    }

    /**
     * In-app product ids that are requested from the store and iterated in onLoaded. It must be
     * non-null before any load runs.
     */
    List<String> skus;

    ActivityCheckout checkout;
    Inventory inventory;
    /**
     * The IN_APP product group from the last completed load. It stays null until the first load
     * finishes, and the query methods treat null as the cue to reload.
     */
    Inventory.Product inventoryProduct;
    /**
     * Holds only the ids that the store returned as a Sku, keyed by product id. It is null or
     * empty until a load completes.
     */
    HashMap<String, Sku> storeProducts;

    /**
     * The checkout is started before makeInventory, and the first load is triggered at once. The
     * cached fields stay empty until that asynchronous load calls back.
     */
    public void init() {
        checkout = Checkout.forActivity(((Activity)context), billing);
        checkout.start();

        inventory = checkout.makeInventory();

        loadProductsAndPurchases();
    }

    /**
     * Returns a Runnable rather than loading directly, so that loadProductsAndPurchases can either
     * run it in place or post it to the main thread.
     */
    Runnable loadInventory() {
        return new Runnable() {
            @Override
            public void run() {
                inventory.load(Inventory.Request.create()
                                .loadAllPurchases()
                                .loadSkus(ProductTypes.IN_APP, skus),
                        new Inventory.Callback() {
                            @Override
                            public void onLoaded(@Nonnull Inventory.Products products) {
                                // A fresh map is built on each load, so ids that the store no
                                // longer returns drop out instead of keeping stale entries.
                                storeProducts = new HashMap<>();
                                inventoryProduct = products.get(ProductTypes.IN_APP);

                                for (String iap : skus) {
                                    Sku sku = inventoryProduct.getSku(iap);

                                    // Ids the store does not know are skipped. getStoreProduct
                                    // then returns null for them, and the localized fallbacks are
                                    // used.
                                    if (sku != null) storeProducts.put(iap, sku);
                                }
                            }
                        });
            }
        };
    }

    private void loadProductsAndPurchases() {
        // The inventory load always runs on the main thread. From any other thread it is posted,
        // so this method returns before the results exist.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(loadInventory());
        }
        else {
            loadInventory().run();
        }
    }

    /**
     * If nothing is cached yet, this starts a reload and returns null. Callers only see the
     * product on a later call, after onLoaded has filled storeProducts.
     */
    public Sku getStoreProduct(String productIdentifier) {
        Sku product = null;

        if (storeProducts == null || storeProducts.isEmpty()) {
            loadProductsAndPurchases();
        }
        else {
            product = storeProducts.get(productIdentifier);
        }

        return product;
    }

    public enum ProductInfo
    {
        Title,
        Description,
        Price,
        Currency
    }

    /**
     * Reads the field from the store Sku when one is available. It falls back to app strings when
     * the product is unknown or the field is empty.
     */
    public String getProductLocalizedInfo(String productIdentifier, ProductInfo key) {
        String result = "";

        Sku product = getStoreProduct(productIdentifier);

        if (product != null) {
            switch (key) {
                case Title:
                {
                    result = product.getDisplayTitle();
                    break;
                }
                case Description:
                {
                    result = product.description;
                    break;
                }
                case Price:
                {
                    // Turns non-breaking spaces inside the store's formatted price string into tab
                    // characters.
                    result = product.price.replaceAll("\u00A0", "\t");
                    break;
                }
                case Currency:
                {
                    result = product.detailedPrice.currency;
                    break;
                }
            }
        }

        // Fallback string keys: Title uses the bare id, Description uses id + "_description", and
        // Price uses id + "_price". For example, "coins_100" with Price looks up
        // "coins_100_price". Currency returns "USD" directly without a lookup.
        if (result.isEmpty()) {
            String suffix = "";

            switch (key) {

                case Title:
                {
                    break;
                }
                case Description:
                {
                    suffix = "_description";
                    break;
                }
                case Price:
                {
                    suffix = "_price";
                    break;
                }
                case Currency:
                {
                    return "USD";
                }
            }

            result = Locale.getInstance().getLocalizedString(productIdentifier + suffix, null, null);
        }

        return result;
    }

    /**
     * Returns false while the inventory is not loaded yet. That false means "unknown" rather than
     * "not owned"; a later call sees the loaded state.
     */
    public boolean isProductBought(String productIdentifier) {
        if (inventoryProduct != null) {
            return inventoryProduct.isPurchased(productIdentifier);
        }
        else {
            loadProductsAndPurchases();

            return false;
        }
    }

    /**
     * Returns 0 while the inventory is missing or the id is unknown.
     */
    public double getProductPrice(String productIdentifier) {
        double result = 0;

        if (inventoryProduct != null) {
            Sku product = inventoryProduct.getSku(productIdentifier);

            if (product != null) {
                // The detailed price amount is held in micro-units. For example, 1990000 /
                // 1,000,000 gives 1.99.
                result = (double) product.detailedPrice.amount / 1000000.0;
            }
        }
        else {
            loadProductsAndPurchases();
        }

        return result;
    }

    /**
     * Consumes by purchase token. Both outcomes reload the inventory so isProductBought reflects
     * the consumption. Success goes to onSuccess, and failure goes to onError with a localized
     * message.
     */
    private void consumeProduct(final String token, final long delegate, final long onSuccess, final long onError, final long context) {
        checkout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(@Nonnull final BillingRequests requests) {
                requests.consume(token, new RequestListener<Object>() {
                    @Override
                    public void onSuccess(@Nonnull Object savedData) {

                        loadProductsAndPurchases();
                        AndroidWrapper.inAppPurchasesPurchaseProductSuccess(delegate, onSuccess, context);
                    }

                    @Override
                    public void onError(int response, @Nonnull Exception e) {

                        loadProductsAndPurchases();
                        AndroidWrapper.inAppPurchasesPurchaseProductError(delegate, onError, Locale.getInstance().getLocalizedString("ShopScreenController_PurchaseError", null, null));
                    }
                });
            }
        });
    }

    /**
     * The delegate, onSuccess, onError and context values are passed unchanged to AndroidWrapper,
     * so every path ends in exactly the callback that path reaches.
     */
    public void purchaseProduct(final String productIdentifier, final boolean consumable, final long delegate, final long onSuccess, final long onError, final long context) {
        Runnable purchaseFunction = new Runnable() {
            @Override
            public void run() {
                checkout.whenReady(new Checkout.EmptyListener() {
                    @Override
                    public void onReady(@Nonnull final BillingRequests requests) {
                        // Because the lookup reads the cache, a purchase started before the first
                        // inventory load finishes gets null here and reports an error.
                        final Sku product = getStoreProduct(productIdentifier);

                        if (product == null) {
                            AndroidWrapper.inAppPurchasesPurchaseProductError(delegate, onError, Locale.getInstance().getLocalizedString("ShopScreenController_PurchaseError", null, null));
                            return;
                        }

                        // The one-shot flow serves this single purchase only. Its result arrives
                        // through onActivityResult, which the hosting Activity must forward.
                        requests.purchase(product, null, checkout.createOneShotPurchaseFlow(new RequestListener<Purchase>() {
                            @Override
                            public void onSuccess(@Nonnull Purchase purchase) {
                                // The inventory is reloaded so that the ownership cache picks up
                                // the new purchase.
                                loadProductsAndPurchases();

                                if (consumable) {

                                    consumeProduct(purchase.token, delegate, onSuccess, onError, context);
                                }
                                else {

                                    AndroidWrapper.inAppPurchasesPurchaseProductSuccess(delegate, onSuccess, context);
                                }
                            }

                            @Override
                            public void onError(int response, @Nonnull final Exception e) {
                                loadProductsAndPurchases();

                                // Compares the exact runtime class, so this branch handles only
                                // BillingException itself.
                                if (e.getClass().equals(BillingException.class)) {

                                    // Item already owned: look it up among existing purchases
                                    if (((BillingException) e).getResponse() == 7) {

                                        // The existing purchase is looked up and handled like a
                                        // fresh one: consumable items are consumed, and others are
                                        // reported as a success.
                                        checkout.whenReady(new Checkout.EmptyListener() {
                                            @Override
                                            public void onReady(@Nonnull final BillingRequests requests)
                                            {
                                                requests.getAllPurchases(ProductTypes.IN_APP, new RequestListener<Purchases>() {
                                                    @Override
                                                    public void onSuccess(@Nonnull Purchases result) {

                                                        Purchase purchase = result.getPurchase(productIdentifier);

                                                        if (purchase != null) {
                                                            if (consumable) {

                                                                consumeProduct(purchase.token, delegate, onSuccess, onError, context);
                                                            }
                                                            else {

                                                                AndroidWrapper.inAppPurchasesPurchaseProductSuccess(delegate, onSuccess, context);
                                                            }
                                                        }
                                                        else {

                                                            AndroidWrapper.inAppPurchasesPurchaseProductError(delegate, onError, Locale.getInstance().getLocalizedString("ShopScreenController_PurchaseError", null, null));
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(int response, @Nonnull Exception e) {

                                                        AndroidWrapper.inAppPurchasesPurchaseProductError(delegate, onError, Locale.getInstance().getLocalizedString("ShopScreenController_PurchaseError", null, null));
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    else {

                                        AndroidWrapper.inAppPurchasesPurchaseProductError(delegate, onError, Locale.getInstance().getLocalizedString("ShopScreenController_PurchaseError", null, null));
                                    }
                                }
                            }
                        }));
                    }
                });
            }
        };

        // hash() in PurchaseVerifier reads the current user's uid, so an anonymous sign-in is done
        // first when no user exists. The purchase starts only once sign-in succeeds.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            FirebaseAuth.getInstance().signInAnonymously()
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                purchaseFunction.run();
                            }
                            else {

                                // Uses a different message key from the other purchase errors, so
                                // a sign-in failure can be told apart.
                                AndroidWrapper.inAppPurchasesPurchaseProductError(delegate, onError, Locale.getInstance().getLocalizedString("ShopScreenController_PurchaseErrorMessage", null, null));
                            }
                        }
                    });
        }
        else {
            purchaseFunction.run();
        }
    }

    /**
     * Relies on init having created the checkout.
     */
    public void onDestroy() {

        checkout.stop();
    }

    /**
     * The hosting Activity must forward its results here; without this, the one-shot purchase flow
     * never receives its outcome.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        checkout.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Accepts test SKUs outright. Every other purchase must pass the local RSA signature check
     * before the server check, and only purchases that pass both reach the listener.
     */
    public static class PurchaseVerifier extends BasePurchaseVerifier {

        /**
         * Reserved Play billing test product ids, accepted without any signature or server check.
         */
        static final Set<String> TEST_SKUS = new HashSet<>(Arrays.asList(
                "android.test.purchased",
                "android.test.canceled",
                "android.test.refunded",
                "android.test.item_unavailable"));

        String publicKey;

        static final class Security {
            private static final String KEY_FACTORY_ALGORITHM = "RSA";
            private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
            private static final String TAG = "Billing/Security";

            /**
             * Returns false for any empty argument without decoding the key. generatePublicKey can
             * still throw IllegalArgumentException for a malformed key.
             */
            public static boolean verifyPurchase(String base64PublicKey, String signedData,
                                                 String signature) {

                if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                        TextUtils.isEmpty(signature)) {

                    Log.e(TAG, "Purchase verification failed: missing data.");

                    return false;
                }
                else {

                    PublicKey key = generatePublicKey(base64PublicKey);

                    return verify(key, signedData, signature);
                }
            }

            /**
             * The key is Base64 text of an X.509 SubjectPublicKeyInfo structure. A missing RSA
             * provider becomes a RuntimeException.
             */
            public static PublicKey generatePublicKey(String encodedPublicKey) {
                try {

                    byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
                    KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);

                    return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
                }
                catch (NoSuchAlgorithmException e) {

                    throw new RuntimeException(e);
                }
                catch (InvalidKeySpecException e) {

                    Log.e(TAG, "Invalid key specification.");

                    throw new IllegalArgumentException(e);
                }
            }

            /**
             * Returns false on every failure instead of throwing, logging which step failed. The
             * signature is Base64 text over the raw signedData bytes.
             */
            public static boolean verify(PublicKey publicKey, String signedData, String signature) {
                boolean result = false;

                try {

                    Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
                    sig.initVerify(publicKey);
                    sig.update(signedData.getBytes());

                    if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                        Log.e(TAG, "Signature verification failed.");

                        result = false;
                    }
                    else {

                        result = true;
                    }
                }
                catch (NoSuchAlgorithmException e) {

                    Log.e(TAG, "NoSuchAlgorithmException.");
                }
                catch (InvalidKeyException e) {

                    Log.e(TAG, "Invalid key specification.");
                }
                catch (SignatureException e) {

                    Log.e(TAG, "Signature exception.");
                }

                return result;
            }
        }

        /**
         * A reusable one-waiter latch. halt blocks until post is called, then re-arms itself. If
         * post comes first, halt returns at once because waiting is already false. Interrupts are
         * logged, and the wait continues.
         */
        static final class Semaphore
        {
            private boolean waiting = true;

            public synchronized void halt()
            {
                while (waiting)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                waiting = true;
            }

            public synchronized void post()
            {
                waiting = false;

                notify();
            }
        }

        /**
         * Returns the lowercase hex MD5 of "uid:string", binding the value to the signed-in
         * Firebase user; that user must exist. Each byte gives two hex digits, so 0x0A becomes
         * "a", padded to "0a", and the full result has 32 characters. If MD5 is unavailable, it
         * returns "".
         */
        static String hash(String string) {
            String result = "";
            String toEncode = FirebaseAuth.getInstance().getCurrentUser().getUid() + ":" + string;

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(toEncode.getBytes());
                byte[] bytes = md.digest();
                StringBuilder sb = new StringBuilder();

                for (byte b : bytes) {
                    String hex = Integer.toHexString(b & 0xFF);

                    while (hex.length() < 2) hex = "0" + hex;

                    sb.append(hex);
                }

                result = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return result;
        }

        public PurchaseVerifier(@Nonnull String publicKey) {
            this.publicKey = publicKey;
        }

        @Override
        protected void doVerify(@Nonnull List<Purchase> purchases, @Nonnull final RequestListener<List<Purchase>> listener)
        {
            // Tracks the decisions still pending. The list starts with every purchase, and each
            // purchase is removed once it has been accepted or rejected.
            final Semaphore semaphore = new Semaphore();
            final List<Purchase> verifiedPurchases = new ArrayList<>();
            final List<Purchase> unverifiedPurchases = new ArrayList<>();

            unverifiedPurchases.addAll(purchases);

            for (final Purchase purchase : purchases)
            {
                // Test purchases are accepted immediately and never reach the server.
                if (TEST_SKUS.contains(purchase.sku))
                {
                    Log.d("PurchasesManager", "Auto-verifying a test purchase: " + purchase);

                    verifiedPurchases.add(purchase);

                    unverifiedPurchases.remove(purchase);
                }
                else if (Security.verifyPurchase(publicKey, purchase.data, purchase.signature))
                {
                    // Sends the purchase JSON as unwrapped Base64 together with its user-bound
                    // hash. The answer is handled asynchronously in the listener below.
                    FirebaseFunctions functions = FirebaseFunctions.getInstance();
                    HttpsCallableReference verifyReceipt = functions.getHttpsCallable("verifyReceipt");
                    String receipt = Base64.encodeToString(purchase.toJson(true).getBytes(), Base64.NO_WRAP);
                    Map<String, String> data = new HashMap<>();

                    data.put("system", "android");
                    data.put("receipt", receipt);
                    data.put("hash", hash(receipt));

                    verifyReceipt.call(data)
                            .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>()
                            {
                                @Override
                                public void onComplete(@NonNull Task<HttpsCallableResult> task)
                                {
                                    // A purchase is accepted unless the server explicitly rejects it
                                    boolean verified = true;

                                    // A failed call keeps verified true unless its exception
                                    // message is exactly "Authentication failed.".
                                    if (task.isSuccessful())
                                    {
                                        Map responseMap = (Map)task.getResult().getData();
                                        String response = (String)responseMap.get("response");
                                        String hash = (String)responseMap.get("hash");

                                        // The response is inspected only when its hash matches
                                        // hash(response). A missing or mismatched hash leaves
                                        // verified true.
                                        if ((response != null) && (hash != null) && (hash.equals(hash(response))))
                                        {
                                            // The response is Base64-encoded JSON that is decoded
                                            // into a map. The map holds either an error object or
                                            // receipt fields.
                                            Map<String, Object> receipt = (Map<String, Object>)JsonConverter.toJsonObject(Base64.decode(response, Base64.DEFAULT));

                                            if (receipt.containsKey("error"))
                                            {
                                                if (receipt.get("error") instanceof Map)
                                                {
                                                    Map error = (Map)receipt.get("error");

                                                    if (error.containsKey("code"))
                                                    {
                                                        // Among error codes, only 400 rejects the purchase.
                                                        // Any other code, or an error without a code, keeps
                                                        // it accepted.
                                                        int errorCode = (int)(long)((Long)error.get("code"));
                                                        verified = (errorCode != 400);
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                Object purchaseType = receipt.get("purchaseType");

                                                // Accepted when purchaseType equals 1, or when kind
                                                // is "androidpublisher#productPurchase" and the
                                                // orderId matches the purchase's own.
                                                verified = ((purchaseType != null) && (((Long)purchaseType) == 1))
                                                        || (("androidpublisher#productPurchase".equals(receipt.get("kind")))
                                                                && (purchase.orderId.equals(receipt.get("orderId"))));
                                            }
                                        }
                                    }
                                    else if (task.getException().getLocalizedMessage().equals("Authentication failed."))
                                    {
                                        verified = false;
                                    }

                                    if (verified)
                                    {
                                        verifiedPurchases.add(purchase);
                                    }
                                    else
                                    {
                                        Log.e("PurchasesManager", "Cannot verify purchase: " + purchase + ". Authentication failed");
                                    }

                                    // The answer that empties the pending list releases the thread
                                    // blocked in halt.
                                    unverifiedPurchases.remove(purchase);

                                    if (unverifiedPurchases.isEmpty()) semaphore.post();
                                }
                            });
                }
                else
                {
                    // A purchase whose signature check failed is dropped from both lists and never
                    // reported as verified.
                    unverifiedPurchases.remove(purchase);

                    if (TextUtils.isEmpty(purchase.signature))
                    {
                        Log.e("PurchasesManager", "Cannot verify purchase: " + purchase + ". Signature is empty");
                    }
                    else
                    {
                        Log.e("PurchasesManager", "Cannot verify purchase: " + purchase + ". Wrong signature");
                    }
                }
            }

            // Waits only while server answers are outstanding. If every purchase was a test SKU or
            // failed locally, it does not block. An early post also lets halt return at once.
            if (! unverifiedPurchases.isEmpty()) semaphore.halt();

            // Always reports success, passing only the accepted purchases. Rejected purchases are
            // simply absent from the list.
            listener.onSuccess(verifiedPurchases);
        }
    }
}
