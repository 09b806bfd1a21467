package com.dralanor.lazyboard.Activities;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dralanor.lazyboard.MyApplication;
import com.dralanor.lazyboard.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.ListenerConversionsCommonKt;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.models.GoogleStoreProduct;
import com.revenuecat.purchases.models.GoogleStoreProductKt;
import com.revenuecat.purchases.models.Period;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.HashMap;
import java.util.List;

import unnamed.ActionBarHelper;
import unnamed.ActivityBinding;
import unnamed.ActivityFunction;
import unnamed.AnalyticsLogger;
import unnamed.BundleUtils;
import unnamed.Checks;
import unnamed.CompatActivity;
import unnamed.ContentPremiumBinding;
import unnamed.DialogBuilder;
import unnamed.DialogClickListener;
import unnamed.DialogParams;
import unnamed.Errors;
import unnamed.KeyValue;
import unnamed.PendingRunnable;
import unnamed.PeriodUnitMappings;
import unnamed.PlanType;
import unnamed.PreferenceHelper;
import unnamed.PremiumClickListener;
import unnamed.ProductIds;
import unnamed.ProductsCallback;
import unnamed.PurchaseResultCallback;
import unnamed.SystemBars;
import unnamed.ThemeHelper;

public final class PremiumActivity extends CompatActivity {
    public static final int DEFAULT_STATE = 0;

    public ActivityBinding binding;
    /**
     * Loaded products keyed by id. purchasePlan refetches when the selected id is absent.
     */
    public final HashMap<String, StoreProduct> products = new HashMap<>();
    /**
     * Defaults to the yearly id, the same fallback onCreate uses for preselection.
     */
    public String selectedProductId = "com.lazyboard.yearly_subscription";
    public String purchaseMessage = "";
    public boolean purchaseRequested;
    public PendingRunnable pendingTask;
    public boolean purchaseInProgress;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public FirebaseAnalytics firebaseAnalytics;

    @Override
    public final boolean onSupportNavigateUp() {
        // Up navigation closes this screen before deferring to the default handling.
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * True while the activity is neither finishing nor destroyed. It guards the purchase launch
     * and the success dialog.
     */
    public final boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Never returns null: an unset binding ends in throw null.
     */
    public final ActivityBinding getBinding() {
        ActivityBinding current = binding;
        if (current != null) {
            return current;
        }
        Checks.throwUninitialized("binding");
        throw null;
    }

    /**
     * Resets all three plan rows to their titles with a loading price, then asks Purchases for the
     * products in ProductIds.list.
     */
    public final void loadProducts() {
        purchaseMessage = "";
        String description = getString(R.string.monthly_plan);
        String subtitle = getString(R.string.monthly_plan_subtitle);
        String loading = getString(R.string.loading);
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
        // Rows keep the loading text until the products callback fills them in. The yearly save
        // text starts empty.
        Purchases.Companion.getSharedInstance().getProducts(ProductIds.list, new ProductsCallback(18, this));
    }

    /**
     * Returns the already-active text for the current plan instead of a price. Otherwise the
     * result is the formatted price, a newline and a unit. A monthly product priced $1.99 gives
     * "$1.99", a newline, then the month string. Lifetime always uses the lifetime string. A
     * product with no period, or case 5, gets an empty suffix and so ends in the newline.
     */
    public final String buildPriceLabel(StoreProduct storeProduct, String productId) {
        String suffix;

        if (isProductActive(productId)) {
            return getString(R.string.already_active);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(storeProduct.getPrice().getFormatted());
        sb.append('\n');

        if (productId.equals("go_premium")) {
            suffix = getString(R.string.lifetime);
        } else {
            getSharedPreferences(PreferenceHelper.getDefaultSharedPreferencesName(this), 0);
            Object systemService = getSystemService(Context.CLIPBOARD_SERVICE);
            systemService.getClass();
            ClipboardManager clipboard = (ClipboardManager) systemService;

            Period period = storeProduct.getPeriod();
            if (period != null) {
                Period.Unit unit = period.getUnit();
                // Cases 1 to 4 give day, week, month and year, and case 5 adds nothing. Any other
                // value goes to Errors.throwNoWhenBranchMatched.
                switch (PeriodUnitMappings.$SwitchMap$com$revenuecat$purchases$models$Period$Unit[unit.ordinal()]) {
                    case 1:
                        suffix = getString(R.string.day);
                        break;
                    case 2:
                        suffix = getString(R.string.week);
                        break;
                    case 3:
                        suffix = getString(R.string.month);
                        break;
                    case 4:
                        suffix = getString(R.string.year);
                        break;
                    case 5:
                        suffix = "";
                        break;
                    default:
                        Errors.throwNoWhenBranchMatched();
                        return null;
                }
            } else {
                suffix = "";
            }
        }

        sb.append(suffix);
        return sb.toString();
    }

    public static boolean isProductActive(String productId) {
        // Each case matches a hash value, then confirms the exact id with equals. Only the three
        // known ids can return true, and only when MyApplication.currentPlan is the matching plan.
        switch (productId.hashCode()) {
            case -824836456:
                return productId.equals("com.lazyboard.monthly_subscription") && MyApplication.currentPlan == PlanType.Monthly;
            case 214768128:
                return productId.equals("go_premium") && MyApplication.currentPlan == PlanType.Pro;
            case 282735881:
                return productId.equals("com.lazyboard.yearly_subscription") && MyApplication.currentPlan == PlanType.Yearly;
            default:
                return false;
        }
    }

    /**
     * Order matters here. The selection is cleared first, and an already active plan stops with a
     * toast. A product not yet loaded shows the loading toast and refetches instead of purchasing,
     * so the user has to tap again once products arrive.
     */
    public final void purchasePlan(String productId) {
        selectedProductId = productId;
        clearPlanSelection();
        if (isProductActive(selectedProductId)) {
            Toast.makeText(this, getString(R.string.already_active), Toast.LENGTH_SHORT).show();
            return;
        }

        StoreProduct product = products.get(selectedProductId);
        if (product == null) {
            Toast.makeText(this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
            loadProducts();
            return;
        }

        AnalyticsLogger logger = new AnalyticsLogger(new ActivityFunction(this, 3));

        FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
        if (firebaseAnalytics == null) {
            Checks.throwUninitialized("firebaseAnalytics");
            throw null;
        }
        String str = selectedProductId;
        // Maps the selected id to the analytics plan name. Any id other than the three known ones
        // is logged as unknown.
        String planName = str.hashCode() != -824836456 ? str.hashCode() != 214768128 ? str.equals("com.lazyboard.yearly_subscription") ? "yearly" : "unknown" : str.equals("go_premium") ? "lifetime" : "unknown" : str.equals("com.lazyboard.monthly_subscription") ? "monthly" : "unknown";

        logger.logEvent(firebaseAnalytics, "get_premium_clicked", BundleUtils.bundleOf(new KeyValue("selected_plan", planName)));

        // The click is logged above, before this guard, so repeated taps each log an event.
        // purchaseRequested stops a second purchase flow from starting. No flow starts once the
        // activity is finishing or destroyed.
        if (purchaseRequested || !isAlive()) {
            return;
        }
        purchaseRequested = true;

        // The plan type passed to both result callbacks comes from the Google product id. The
        // lifetime id gives lifetime, the monthly id keeps monthly, and any other result gives
        // yearly.
        String planType = "monthly";
        GoogleStoreProduct googleProduct = GoogleStoreProductKt.getGoogleProduct(product);
        if (Checks.areEqual(googleProduct != null ? googleProduct.getProductId() : null, "go_premium")) {
            planType = "lifetime";
        } else {
            GoogleStoreProduct googleProduct2 = GoogleStoreProductKt.getGoogleProduct(product);
            if (!Checks.areEqual(googleProduct2 != null ? googleProduct2.getProductId() : null,
                    "com.lazyboard.monthly_subscription")) {
                planType = "yearly";
            }
        }

        // The progress bar is shown before the purchase flow starts.
        PurchaseParams params = new PurchaseParams.Builder(this, product).build();
        ((ProgressBar) getBinding().progressBar).setVisibility(View.VISIBLE);

        ListenerConversionsCommonKt.purchaseWith(Purchases.Companion.getSharedInstance(), params,
                new PurchaseResultCallback(this, planType, 0), new PurchaseResultCallback(this, planType, 1));
    }

    public final void clearPlanSelection() {
        ((ContentPremiumBinding) getBinding().content).monthlySubscriptionButton.setSelected(false);
        ((ContentPremiumBinding) getBinding().content).yearlySubscriptionButton.setSelected(false);
        ((ContentPremiumBinding) getBinding().content).lifetimeSubscriptionButton.setSelected(false);
    }

    /**
     * Writes the title, subtitle and price of one plan row. Any id other than the three known ones
     * is ignored.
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
     * Keeps purchaseInProgress in step with the progress bar. The restore button stays disabled
     * while loading.
     */
    public final void setLoading(boolean loading) {
        purchaseInProgress = loading;
        ((ProgressBar) getBinding().progressBar).setVisibility(loading ? View.VISIBLE : View.GONE);
        ((ContentPremiumBinding) getBinding().content).restoreButton.setEnabled(!loading);
    }

    /**
     * The dialog is shown only while the activity is alive, never on a finishing or destroyed one.
     */
    public final void showSuccessDialog() {
        DialogBuilder builder = new DialogBuilder(this);

        DialogParams alert = (DialogParams) builder.params;
        alert.icon = android.R.drawable.ic_dialog_alert;
        alert.title = getString(R.string.congratulation);
        alert.message = getString(R.string.you_have_gotten_premium_version_now_you_can_add_unlimited_phrases);

        builder.setPositiveButton(getString(R.string.ok), new DialogClickListener(1, this));
        if (isAlive()) {
            builder.show();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List list = MyApplication.entries;
        ThemeHelper.apply(this);
        View view = getLayoutInflater().inflate(R.layout.activity_premium, null, false);

        // Resolve the views of activity_premium; a missing view aborts the setup.
        int id;
        // The labeled blocks route a missing view to one of two reports. Views inside
        // content_premium break out of contentMissing and are named through contentView; the rest
        // break out of missing and are named through the root view. id and contentId are set just
        // before each lookup, so they name the view that was missing.
        missing:
        {
            id = R.id.app_bar;
            if ((AppBarLayout) ActionBarHelper.findChildViewById(view, id) == null) {
                break missing;
            }
            id = R.id.content_premium;
            View contentView = ActionBarHelper.findChildViewById(view, id);
            if (contentView == null) {
                break missing;
            }
            int contentId;
            contentMissing:
            {
                contentId = R.id.lifetimePlanPrice;
                AppCompatTextView lifetimePlanPrice = (AppCompatTextView) ActionBarHelper.findChildViewById(contentView, contentId);
                if (lifetimePlanPrice == null) {
                    break contentMissing;
                }
                contentId = R.id.lifetimePlanSubtitle;
                AppCompatTextView lifetimePlanSubtitle = (AppCompatTextView) ActionBarHelper.findChildViewById(contentView, contentId);
                if (lifetimePlanSubtitle == null) {
                    break contentMissing;
                }
                contentId = R.id.lifetimePlanTitle;
                AppCompatTextView lifetimePlanTitle = (AppCompatTextView) ActionBarHelper.findChildViewById(contentView, contentId);
                if (lifetimePlanTitle == null) {
                    break contentMissing;
                }
                contentId = R.id.lifetimeSubscriptionButton;
                LinearLayoutCompat lifetimeSubscriptionButton = (LinearLayoutCompat) ActionBarHelper.findChildViewById(contentView, contentId);
                if (lifetimeSubscriptionButton == null) {
                    break contentMissing;
                }
                contentId = R.id.monthlyPlanPrice;
                AppCompatTextView monthlyPlanPrice = (AppCompatTextView) ActionBarHelper.findChildViewById(contentView, contentId);
                if (monthlyPlanPrice == null) {
                    break contentMissing;
                }
                contentId = R.id.monthlyPlanSubtitle;
                AppCompatTextView monthlyPlanSubtitle = (AppCompatTextView) ActionBarHelper.findChildViewById(contentView, contentId);
                if (monthlyPlanSubtitle == null) {
                    break contentMissing;
                }
                contentId = R.id.monthlyPlanTitle;
                AppCompatTextView monthlyPlanTitle = (AppCompatTextView) ActionBarHelper.findChildViewById(contentView, contentId);
                if (monthlyPlanTitle == null) {
                    break contentMissing;
                }
                contentId = R.id.monthlySubscriptionButton;
                LinearLayoutCompat monthlySubscriptionButton = (LinearLayoutCompat) ActionBarHelper.findChildViewById(contentView, contentId);
                if (monthlySubscriptionButton == null) {
                    break contentMissing;
                }
                // purchaseTray only has to exist; it is not kept in the binding.
                contentId = R.id.purchaseTray;
                if ((LinearLayoutCompat) ActionBarHelper.findChildViewById(contentView, contentId) == null) {
                    break contentMissing;
                }
                contentId = R.id.restoreButton;
                AppCompatTextView restoreButton = (AppCompatTextView) ActionBarHelper.findChildViewById(contentView, contentId);
                if (restoreButton == null) {
                    break contentMissing;
                }
                contentId = R.id.yearlyPlanPrice;
                AppCompatTextView yearlyPlanPrice = (AppCompatTextView) ActionBarHelper.findChildViewById(contentView, contentId);
                if (yearlyPlanPrice == null) {
                    break contentMissing;
                }
                contentId = R.id.yearlyPlanSubtitle;
                AppCompatTextView yearlyPlanSubtitle = (AppCompatTextView) ActionBarHelper.findChildViewById(contentView, contentId);
                if (yearlyPlanSubtitle == null) {
                    break contentMissing;
                }
                contentId = R.id.yearlyPlanTitle;
                AppCompatTextView yearlyPlanTitle = (AppCompatTextView) ActionBarHelper.findChildViewById(contentView, contentId);
                if (yearlyPlanTitle == null) {
                    break contentMissing;
                }
                contentId = R.id.yearlySaveTextView;
                AppCompatTextView yearlySaveTextView = (AppCompatTextView) ActionBarHelper.findChildViewById(contentView, contentId);
                if (yearlySaveTextView == null) {
                    break contentMissing;
                }
                contentId = R.id.yearlySubscriptionButton;
                LinearLayoutCompat yearlySubscriptionButton = (LinearLayoutCompat) ActionBarHelper.findChildViewById(contentView, contentId);
                if (yearlySubscriptionButton == null) {
                    break contentMissing;
                }
                ContentPremiumBinding content = new ContentPremiumBinding((LinearLayoutCompat) contentView,
                        lifetimePlanPrice, lifetimePlanSubtitle, lifetimePlanTitle, lifetimeSubscriptionButton,
                        monthlyPlanPrice, monthlyPlanSubtitle, monthlyPlanTitle, monthlySubscriptionButton,
                        restoreButton, yearlyPlanPrice, yearlyPlanSubtitle, yearlyPlanTitle, yearlySaveTextView,
                        yearlySubscriptionButton);
                id = R.id.progressBar3;
                ProgressBar progressBar = (ProgressBar) ActionBarHelper.findChildViewById(view, id);
                if (progressBar == null) {
                    break missing;
                }
                id = R.id.toolbar;
                Toolbar toolbar = (Toolbar) ActionBarHelper.findChildViewById(view, id);
                if (toolbar == null) {
                    break missing;
                }
                // Everything from here runs only after every required view was found.
                binding = new ActivityBinding((CoordinatorLayout) view, content, progressBar, toolbar, 1);
                setContentView((CoordinatorLayout) getBinding().root);

                ((ProgressBar) getBinding().progressBar).setSaveEnabled(false);
                ((ContentPremiumBinding) getBinding().content).restoreButton.setSaveEnabled(false);
                setLoading(false);

                setSupportActionBar((Toolbar) getBinding().toolbar);

                SystemBars.configure(this, false);
                SystemBars.applyInsets((CoordinatorLayout) getBinding().root);

                ActionBarHelper actionBar = getSupportActionBar();
                // The toolbar was just set as the support action bar, so getSupportActionBar is
                // expected to return it here.
                actionBar.show();

                ActionBarHelper actionBar2 = getSupportActionBar();
                actionBar2.setDisplayHomeAsUpEnabled(true);

                FirebaseAnalytics instance = FirebaseAnalytics.getInstance(this);
                this.firebaseAnalytics = instance;
                // Preselection depends on PlanType declaration order. Ordinal 1 picks the monthly
                // id, ordinal 3 the lifetime id, and every other ordinal the yearly id. Reordering
                // the enum changes which plan is preselected.
                switch (MyApplication.currentPlan.ordinal()) {
                    case 1:
                        selectedProductId = "com.lazyboard.monthly_subscription";
                        break;
                    case 3:
                        selectedProductId = "go_premium";
                        break;
                    default:
                        selectedProductId = "com.lazyboard.yearly_subscription";
                        break;
                }

                ((ContentPremiumBinding) getBinding().content).monthlySubscriptionButton.setOnClickListener(new PremiumClickListener(this, 1));
                ((ContentPremiumBinding) getBinding().content).yearlySubscriptionButton.setOnClickListener(new PremiumClickListener(this, 2));
                ((ContentPremiumBinding) getBinding().content).lifetimeSubscriptionButton.setOnClickListener(new PremiumClickListener(this, 3));
                String str = selectedProductId;
                selectedProductId = str;
                clearPlanSelection();

                loadProducts();

                ((ContentPremiumBinding) getBinding().content).restoreButton.setOnClickListener(new PremiumClickListener(this, 0));
                return;
            }
            Errors.throwNullPointer("Missing required view with ID: ".concat(contentView.getResources().getResourceName(contentId)));
            return;
        }
        Errors.throwNullPointer("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public final void onDestroy() {
        // Removes a pending task so it never runs after destruction, then clears the in-progress
        // flag.
        PendingRunnable task = pendingTask;
        if (task != null) {
            handler.removeCallbacks(task);
        }
        pendingTask = null;
        purchaseInProgress = false;
        super.onDestroy();
    }
}
