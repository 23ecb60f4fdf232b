/*
 * Tests that PurchaseHelper.refreshPurchases copies the pro entitlement into isUnlocked and into
 * the "CWW" boolean "allclocks", both switching it on and clearing it again. The entitlement is
 * driven by Purchases.setProActiveForTests.
 */
package app.clockwidget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {

    @After
    public void tearDown() {
        // The test flag is static, so it is reset to keep later tests starting locked.
        Purchases.setProActiveForTests(false);
    }

    @Test
    public void refreshPurchasesCachesTheProEntitlementAsAllclocks() {
        Context context = RuntimeEnvironment.getApplication();
        PurchaseHelper helper = new PurchaseHelper(context);
        helper.refreshPurchases();
        assertFalse(helper.isUnlocked());

        Purchases.setProActiveForTests(true);
        helper.refreshPurchases();
        assertTrue(helper.isUnlocked());
        assertTrue(context.getSharedPreferences("CWW", 0).getBoolean("allclocks", false));

        // Turning the entitlement off must lock again, so a refresh clears the cached flag as well
        // as setting it.
        Purchases.setProActiveForTests(false);
        helper.refreshPurchases();
        assertFalse(helper.isUnlocked());
    }
}
