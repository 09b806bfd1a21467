/*
 * Shows three premium plans (monthly, yearly and lifetime) and starts a purchase of the chosen
 * plan through the RevenueCat Purchases shared instance. onCreate resolves every view into binding
 * objects, preselects a plan from MyApplication.premiumPlan, connects the plan rows and the
 * restore button to PremiumClickListener instances, and then calls loadProducts. loadProducts
 * fills each row with placeholder texts and asks Purchases for the products, passing a
 * ProductsCallback. The products map and selectedProductId are shared by the selection methods,
 * the price label builder and purchasePlan, which logs an analytics event, blocks repeat requests
 * and hands the result to two PurchaseResultCallback instances.
 */
package com.dralanor.lazyboard.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.WindowCompat;

import com.dralanor.lazyboard.MyApplication;
import com.dralanor.lazyboard.R;
import app.backup.KeyboardSettings;
import app.common.PremiumPlan;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.ListenerConversionsCommonKt;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.models.GoogleStoreProduct;
import com.revenuecat.purchases.models.GoogleStoreProductKt;
import com.revenuecat.purchases.models.Period;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.Collections;
import java.util.HashMap;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class PremiumActivity extends AppCompatActivity {
    public static final int DEFAULT_STATE = 0;

    /**
     * Holds the root, the content rows, the progress bar and the toolbar. It is assigned only in
     * onCreate after every view is found, so code reads it through getBinding, which throws while
     * it is still null.
     */
    public ActivityBinding binding;
    /**
     * Keyed by product id. purchasePlan treats an absent entry as not yet loaded and reloads the
     * products.
     */
    public final HashMap<String, StoreProduct> products = new HashMap<>();
    /**
     * The plan id used for row selection and for purchase. onCreate replaces this default based on
     * the current plan, and purchasePlan replaces it with the id of the tapped row.
     */
    public String selectedProductId = "com.lazyboard.yearly_subscription";
    public String purchaseMessage = "";
    /**
     * Set just before a purchase request is sent. While it is true, purchasePlan returns after
     * logging the click, so no second request is sent.
     */
    public boolean purchaseRequested;
    public Runnable pendingTask;
    /**
     * Mirrors the argument of setLoading and is cleared in onDestroy.
     */
    public boolean purchaseInProgress;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread; onDestroy removes
     * pendingTask from this handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public FirebaseAnalytics firebaseAnalytics;

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    public final boolean isAlive() {
        // isFinishing covers a finish already requested and isDestroyed covers an activity already
        // torn down. Dialogs and purchases go ahead only when both are false.
        return !isFinishing() && !isDestroyed();
    }

    public final ActivityBinding getBinding() {
        ActivityBinding current = binding;
        if (current != null) {
            return current;
        }
        // Throws the Kotlin uninitialized-property exception that names binding. The throw null
        // after it is never reached; it only gives the method an exit the language accepts.
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        throw null;
    }

    public final void loadProducts() {
        // Cleared each time the products are requested again.
        purchaseMessage = "";
        String description = getString(R.string.monthly_plan);
        String subtitle = getString(R.string.monthly_plan_subtitle);
        String loading = getString(R.string.loading);
        // Each row gets its title, its subtitle, and the loading text in its price slot until
        // prices arrive. The id must be one of the three handled in setPlanTexts, or the call
        // changes nothing.
        setPlanTexts("com.lazyboard.monthly_subscription", description, subtitle, loading);

        description = getString(R.string.yearly_plan);
        subtitle = getString(R.string.yearly_plan_subtitle);
        loading = getString(R.string.loading);
        setPlanTexts("com.lazyboard.yearly_subscription", description, subtitle, loading);

        description = getString(R.string.lifetime_plan);
        subtitle = getString(R.string.lifetime_plan_subtitle);
        loading = getString(R.string.loading);
        setPlanTexts("go_premium", description, subtitle, loading);

        ((ContentPremiumBinding) getBinding().content).yearlySaveTextView.setText("");
        // Asks for the ids in ProductIds.list; the reply goes to a ProductsCallback that holds
        // this activity.
        Purchases.Companion.getSharedInstance().getProducts(ProductIds.list, new ProductsCallback(this));
    }

    /**
     * Returns the already-active text for the current plan instead of a price. Otherwise the
     * result is the formatted price, a newline and a unit. A monthly product priced $1.99 gives
     * "$1.99", a newline, then the month string. Lifetime always uses the lifetime string. A
     * product with no period, or an UNKNOWN one, gets an empty suffix and so ends in the newline.
     */
    public final String buildPriceLabel(StoreProduct storeProduct, String productId) {
        String suffix;

        // This check comes first, so an active plan shows no price even when its product is known.
        if (isProductActive(productId)) {
            return getString(R.string.already_active);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(storeProduct.getPrice().getFormatted());
        // The newline puts the unit on a second line under the price.
        sb.append('\n');

        // The lifetime id never looks up a period.
        if (productId.equals("go_premium")) {
            suffix = getString(R.string.lifetime);
        } else {
            Period period = storeProduct.getPeriod();
            if (period != null) {
                Period.Unit unit = period.getUnit();
                // Day, week, month and year each give their word, and UNKNOWN adds nothing. Any other
                // value throws NoWhenBranchMatchedException.
                switch (unit) {
                    case DAY:
                        suffix = getString(R.string.day);
                        break;
                    case WEEK:
                        suffix = getString(R.string.week);
                        break;
                    case MONTH:
                        suffix = getString(R.string.month);
                        break;
                    case YEAR:
                        suffix = getString(R.string.year);
                        break;
                    case UNKNOWN:
                        suffix = "";
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            } else {
                suffix = "";
            }
        }

        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Static, and it reads only the id and MyApplication.premiumPlan, so it needs no activity
     * instance.
     */
    public static boolean isProductActive(String productId) {
        // Each case matches a hash value, then confirms the exact id with equals. Only the three
        // known ids can return true, and only when MyApplication.premiumPlan is the matching plan.
        switch (productId.hashCode()) {
            case -824836456:
                return productId.equals("com.lazyboard.monthly_subscription") && MyApplication.premiumPlan == PremiumPlan.Monthly;
            case 214768128:
                return productId.equals("go_premium") && MyApplication.premiumPlan == PremiumPlan.Pro;
            case 282735881:
                return productId.equals("com.lazyboard.yearly_subscription") && MyApplication.premiumPlan == PremiumPlan.Yearly;
            default:
                return false;
        }
    }

    /**
     * The selection is set and the row is marked before the active and loaded checks, so a tap on
     * an active or unloaded plan still moves the selection.
     */
    public final void purchasePlan(String productId) {
        selectedProductId = productId;
        clearPlanSelection();
        selectPlanRow();
        // An already active plan only shows a toast; nothing is logged or bought.
        if (isProductActive(selectedProductId)) {
            Toast.makeText(this, getString(R.string.already_active), Toast.LENGTH_SHORT).show();
            return;
        }

        StoreProduct product = products.get(selectedProductId);
        // An absent product means prices have not arrived. The toast shows the loading text, and
        // loadProducts resets all rows and asks again.
        if (product == null) {
            Toast.makeText(this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
            loadProducts();
            return;
        }

        KeyboardSettings.SettingsActions logger = new KeyboardSettings(this).new SettingsActions();

        FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
        // Assigned in onCreate; reaching this point before then throws the uninitialized-property
        // exception.
        if (firebaseAnalytics == null) {
            Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
            throw null;
        }
        String str = selectedProductId;
        // Maps the id to an analytics name with the same hash-then-equals pattern as
        // isProductActive. The three known ids give monthly, lifetime and yearly; any other id,
        // including a string whose hash matches but fails equals, gives unknown.
        String planName = str.hashCode() != -824836456 ? str.hashCode() != 214768128 ? str.equals("com.lazyboard.yearly_subscription") ? "yearly" : "unknown" : str.equals("go_premium") ? "lifetime" : "unknown" : str.equals("com.lazyboard.monthly_subscription") ? "monthly" : "unknown";

        // The click is logged before the repeat guard, so every tap on a loaded, inactive plan is
        // counted, even while a purchase is pending.
        logger.logEvent(firebaseAnalytics, "get_premium_clicked", new HashMap<>(Collections.singletonMap("selected_plan", planName)));

        // Blocks a second request while one is pending, and any request once the activity is
        // finishing or destroyed.
        if (purchaseRequested || !isAlive()) {
            return;
        }
        purchaseRequested = true;

        // The plan type comes from the store product's own id, not from selectedProductId.
        // go_premium gives lifetime and the monthly id keeps monthly. Any other id, or a product
        // without Google store data (both lookups then give null), gives yearly.
        String planType = "monthly";
        GoogleStoreProduct googleProduct = GoogleStoreProductKt.getGoogleProduct(product);
        if (Intrinsics.areEqual(googleProduct != null ? googleProduct.getProductId() : null, "go_premium")) {
            planType = "lifetime";
        } else {
            GoogleStoreProduct googleProduct2 = GoogleStoreProductKt.getGoogleProduct(product);
            if (!Intrinsics.areEqual(googleProduct2 != null ? googleProduct2.getProductId() : null,
                    "com.lazyboard.monthly_subscription")) {
                planType = "yearly";
            }
        }

        PurchaseParams params = new PurchaseParams.Builder(this, product).build();
        ((ProgressBar) getBinding().progressBar).setVisibility(View.VISIBLE);

        // purchaseWith takes an error listener and then a success listener. Both are
        // PurchaseResultCallback instances carrying the plan type, told apart by the last
        // argument, 0 or 1.
        ListenerConversionsCommonKt.purchaseWith(Purchases.Companion.getSharedInstance(), params,
                new PurchaseResultCallback(this, planType, 0), new PurchaseResultCallback(this, planType, 1));
    }

    /** Shows the row of selectedProductId as the selected plan. */
    public final void selectPlanRow() {
        // Any id other than the lifetime and monthly ids selects the yearly row, so some row is
        // always marked.
        ContentPremiumBinding content = (ContentPremiumBinding) getBinding().content;
        (selectedProductId.equals("go_premium") ? content.lifetimeSubscriptionButton
                : selectedProductId.equals("com.lazyboard.monthly_subscription") ? content.monthlySubscriptionButton
                : content.yearlySubscriptionButton).setSelected(true);
    }

    /**
     * Callers run this before selectPlanRow so that only one row ends up selected.
     */
    public final void clearPlanSelection() {
        ((ContentPremiumBinding) getBinding().content).monthlySubscriptionButton.setSelected(false);
        ((ContentPremiumBinding) getBinding().content).yearlySubscriptionButton.setSelected(false);
        ((ContentPremiumBinding) getBinding().content).lifetimeSubscriptionButton.setSelected(false);
    }

    /**
     * Ids outside the three known ones leave every row unchanged. Each case confirms the id with
     * equals after the hash match, so a different string with the same hash also changes nothing.
     */
    public final void setPlanTexts(String productId, String title, String subtitle, String price) {
        switch (productId.hashCode()) {
            case -824836456:
                if (productId.equals("com.lazyboard.monthly_subscription")) {
                    ((ContentPremiumBinding) getBinding().content).monthlyPlanTitle.setText(title);
                    ((ContentPremiumBinding) getBinding().content).monthlyPlanSubtitle.setText(subtitle);
                    ((ContentPremiumBinding) getBinding().content).monthlyPlanPrice.setText(price);
                    return;
                }
                return;
            case 214768128:
                if (productId.equals("go_premium")) {
                    ((ContentPremiumBinding) getBinding().content).lifetimePlanTitle.setText(title);
                    ((ContentPremiumBinding) getBinding().content).lifetimePlanSubtitle.setText(subtitle);
                    ((ContentPremiumBinding) getBinding().content).lifetimePlanPrice.setText(price);
                    return;
                }
                return;
            case 282735881:
                if (productId.equals("com.lazyboard.yearly_subscription")) {
                    ((ContentPremiumBinding) getBinding().content).yearlyPlanTitle.setText(title);
                    ((ContentPremiumBinding) getBinding().content).yearlyPlanSubtitle.setText(subtitle);
                    ((ContentPremiumBinding) getBinding().content).yearlyPlanPrice.setText(price);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Keeps the progress bar and the restore button in step. While loading, the bar shows and
     * restore is disabled; otherwise the bar is GONE and restore is enabled.
     */
    public final void setLoading(boolean loading) {
        purchaseInProgress = loading;
        ((ProgressBar) getBinding().progressBar).setVisibility(loading ? View.VISIBLE : View.GONE);
        ((ContentPremiumBinding) getBinding().content).restoreButton.setEnabled(!loading);
    }

    /**
     * The OK button finishes the activity and so closes the premium page.
     */
    public final void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getString(R.string.congratulation));
        builder.setMessage(getString(R.string.you_have_gotten_premium_version_now_you_can_add_unlimited_phrases));

        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> finish());
        // Showing a dialog on a finishing or destroyed activity can fail with a window error, so
        // the dialog is skipped then.
        if (isAlive()) {
            builder.show();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before inflation so that the inflated views use it.
        new KeyboardSettings(this).new SettingsActions().applyAppTheme();
        // Inflated without a parent. The root is later cast to CoordinatorLayout and set as the
        // content view.
        View view = getLayoutInflater().inflate(R.layout.activity_premium, null, false);

        // Resolve the views of activity_premium; a missing view aborts the setup.
        int id;
        // The labeled blocks give one exit per level. break missing reports a view in the root,
        // break contentMissing reports a view inside content_premium, and each throw names the id
        // not found through getResourceName.
        missing:
        {
            id = R.id.app_bar;
            if (view.findViewById(id) == null) {
                break missing;
            }
            id = R.id.content_premium;
            View contentView = view.findViewById(id);
            if (contentView == null) {
                break missing;
            }
            int contentId;
            contentMissing:
            {
                contentId = R.id.lifetimePlanPrice;
                AppCompatTextView lifetimePlanPrice = contentView.findViewById(contentId);
                if (lifetimePlanPrice == null) {
                    break contentMissing;
                }
                contentId = R.id.lifetimePlanSubtitle;
                AppCompatTextView lifetimePlanSubtitle = contentView.findViewById(contentId);
                if (lifetimePlanSubtitle == null) {
                    break contentMissing;
                }
                contentId = R.id.lifetimePlanTitle;
                AppCompatTextView lifetimePlanTitle = contentView.findViewById(contentId);
                if (lifetimePlanTitle == null) {
                    break contentMissing;
                }
                contentId = R.id.lifetimeSubscriptionButton;
                LinearLayoutCompat lifetimeSubscriptionButton = contentView.findViewById(contentId);
                if (lifetimeSubscriptionButton == null) {
                    break contentMissing;
                }
                contentId = R.id.monthlyPlanPrice;
                AppCompatTextView monthlyPlanPrice = contentView.findViewById(contentId);
                if (monthlyPlanPrice == null) {
                    break contentMissing;
                }
                contentId = R.id.monthlyPlanSubtitle;
                AppCompatTextView monthlyPlanSubtitle = contentView.findViewById(contentId);
                if (monthlyPlanSubtitle == null) {
                    break contentMissing;
                }
                contentId = R.id.monthlyPlanTitle;
                AppCompatTextView monthlyPlanTitle = contentView.findViewById(contentId);
                if (monthlyPlanTitle == null) {
                    break contentMissing;
                }
                contentId = R.id.monthlySubscriptionButton;
                LinearLayoutCompat monthlySubscriptionButton = contentView.findViewById(contentId);
                if (monthlySubscriptionButton == null) {
                    break contentMissing;
                }
                // purchaseTray is only checked for presence and is not kept in the binding.
                contentId = R.id.purchaseTray;
                if (contentView.findViewById(contentId) == null) {
                    break contentMissing;
                }
                contentId = R.id.restoreButton;
                AppCompatTextView restoreButton = contentView.findViewById(contentId);
                if (restoreButton == null) {
                    break contentMissing;
                }
                contentId = R.id.yearlyPlanPrice;
                AppCompatTextView yearlyPlanPrice = contentView.findViewById(contentId);
                if (yearlyPlanPrice == null) {
                    break contentMissing;
                }
                contentId = R.id.yearlyPlanSubtitle;
                AppCompatTextView yearlyPlanSubtitle = contentView.findViewById(contentId);
                if (yearlyPlanSubtitle == null) {
                    break contentMissing;
                }
                contentId = R.id.yearlyPlanTitle;
                AppCompatTextView yearlyPlanTitle = contentView.findViewById(contentId);
                if (yearlyPlanTitle == null) {
                    break contentMissing;
                }
                contentId = R.id.yearlySaveTextView;
                AppCompatTextView yearlySaveTextView = contentView.findViewById(contentId);
                if (yearlySaveTextView == null) {
                    break contentMissing;
                }
                contentId = R.id.yearlySubscriptionButton;
                LinearLayoutCompat yearlySubscriptionButton = contentView.findViewById(contentId);
                if (yearlySubscriptionButton == null) {
                    break contentMissing;
                }
                ContentPremiumBinding content = new ContentPremiumBinding((LinearLayoutCompat) contentView,
                        lifetimePlanPrice, lifetimePlanSubtitle, lifetimePlanTitle, lifetimeSubscriptionButton,
                        monthlyPlanPrice, monthlyPlanSubtitle, monthlyPlanTitle, monthlySubscriptionButton,
                        restoreButton, yearlyPlanPrice, yearlyPlanSubtitle, yearlyPlanTitle, yearlySaveTextView,
                        yearlySubscriptionButton);
                // Once content is bound, the lookups return to the root view, and a failure there
                // breaks to the outer block.
                id = R.id.progressBar3;
                ProgressBar progressBar = view.findViewById(id);
                if (progressBar == null) {
                    break missing;
                }
                id = R.id.toolbar;
                Toolbar toolbar = view.findViewById(id);
                if (toolbar == null) {
                    break missing;
                }
                binding = new ActivityBinding((CoordinatorLayout) view, content, progressBar, toolbar);
                setContentView((CoordinatorLayout) getBinding().root);

                ((ProgressBar) getBinding().progressBar).setSaveEnabled(false);
                ((ContentPremiumBinding) getBinding().content).restoreButton.setSaveEnabled(false);
                setLoading(false);

                // The toolbar becomes the action bar here, so the getSupportActionBar calls below
                // act on it.
                setSupportActionBar((Toolbar) getBinding().toolbar);

                // Drawing behind the system bars is turned on for the window; fitsSystemWindows on
                // the root then pads the content back inside the bars.
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                ((CoordinatorLayout) getBinding().root).setFitsSystemWindows(true);

                getSupportActionBar().show();

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                // Preselection: the monthly plan picks the monthly id, the lifetime plan the
                // lifetime id, and no plan or the yearly one the yearly id.
                switch (MyApplication.premiumPlan == null ? PremiumPlan.Yearly : MyApplication.premiumPlan) {
                    case Monthly:
                        selectedProductId = "com.lazyboard.monthly_subscription";
                        break;
                    case Pro:
                        selectedProductId = "go_premium";
                        break;
                    default:
                        selectedProductId = "com.lazyboard.yearly_subscription";
                        break;
                }

                ((ContentPremiumBinding) getBinding().content).monthlySubscriptionButton.setOnClickListener(new PremiumClickListener(this, 1));
                ((ContentPremiumBinding) getBinding().content).yearlySubscriptionButton.setOnClickListener(new PremiumClickListener(this, 2));
                ((ContentPremiumBinding) getBinding().content).lifetimeSubscriptionButton.setOnClickListener(new PremiumClickListener(this, 3));
                // The preselected row is marked before the products load, so the choice is visible
                // while prices are loading.
                clearPlanSelection();
                selectPlanRow();

                // Runs after binding is set, because it writes to the rows through getBinding.
                loadProducts();

                ((ContentPremiumBinding) getBinding().content).restoreButton.setOnClickListener(new PremiumClickListener(this, 0));
                return;
            }
            throw new NullPointerException("Missing required view with ID: ".concat(contentView.getResources().getResourceName(contentId)));
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public final void onDestroy() {
        // Removing the pending task keeps a delayed post from running on a destroyed activity. The
        // busy flag is cleared with it.
        Runnable task = pendingTask;
        if (task != null) {
            handler.removeCallbacks(task);
        }
        pendingTask = null;
        purchaseInProgress = false;
        super.onDestroy();
    }
}
