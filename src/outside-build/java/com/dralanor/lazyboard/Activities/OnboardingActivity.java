package com.dralanor.lazyboard.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralanor.lazyboard.R;

import java.util.List;

import unnamed.ActionBarHelper;
import unnamed.BackCallback;
import unnamed.Checks;
import unnamed.CompatActivity;
import unnamed.Lists;
import unnamed.OnboardingClickListener;
import unnamed.OnboardingPage;
import unnamed.PreferenceHelper;
import unnamed.SystemBars;

public final class OnboardingActivity extends CompatActivity {
    public static final int START_PAGE = 0;

    public final List<OnboardingPage> pages = Lists.listOf(
            new OnboardingPage(R.drawable.step1, R.string.first_onboarding_title_1, R.string.first_onboarding_message_1),
            new OnboardingPage(R.drawable.installing_1, R.string.first_onboarding_title_2, R.string.first_onboarding_message_2),
            new OnboardingPage(R.drawable.installing_5, R.string.first_onboarding_title_3, R.string.first_onboarding_message_3)
    );

    public ImageView imageView;
    public TextView titleTextView;
    public TextView messageTextView;
    public TextView pageIndicatorTextView;
    public Button primaryButton;
    public TextView skipButton;
    public int currentPage = START_PAGE;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        SystemBars.configure(this, true);
        SystemBars.applyInsets((View) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));

        ActionBarHelper actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        this.imageView = (ImageView) findViewById(R.id.onboardingImageView);
        this.titleTextView = (TextView) findViewById(R.id.onboardingTitleTextView);
        this.messageTextView = (TextView) findViewById(R.id.onboardingMessageTextView);
        this.pageIndicatorTextView = (TextView) findViewById(R.id.pageIndicatorTextView);
        this.primaryButton = (Button) findViewById(R.id.onboardingPrimaryButton);
        this.skipButton = (TextView) findViewById(R.id.skipButton);

        TextView textView = primaryButton;
        TextView textView2 = null;
        if (textView == null) {
            Checks.throwUninitialized("primaryButton");
            textView = null;
        }
        textView.setOnClickListener(new OnboardingClickListener(this, 0));

        TextView textView3 = skipButton;
        if (textView3 == null) {
            Checks.throwUninitialized("skipButton");
        } else {
            textView2 = textView3;
        }
        textView2.setOnClickListener(new OnboardingClickListener(this, 1));

        // Registered with this activity as lifecycle owner, so the callback goes away when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackCallback(2, this));

        showCurrentPage();
    }

    /**
     * Records that onboarding was seen, opens Main and finishes this activity so back does not
     * return here. apply() writes the flag asynchronously.
     */
    public final void completeOnboarding() {
        PreferenceHelper.getDefaultSharedPreferences(this).edit().putBoolean("FIRST_OPEN_ONBOARDING_SEEN", true).apply();
        startActivity(new Intent(this, Main.class));
        finish();
    }

    /**
     * Renders pages[currentPage]. currentPage must lie in 0..pages.size()-1, otherwise pages.get
     * throws. The indicator is 1-based: index 0 of three pages passes 1 and 3 to the step-count
     * string.
     */
    public final void showCurrentPage() {
        OnboardingPage page = pages.get(currentPage);

        imageView.setImageResource(page.imageRes);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // The cast assumes the image sits directly inside a FrameLayout. Any other parent makes it
        // throw ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);

        titleTextView.setText(page.titleRes);
        messageTextView.setText(page.messageRes);

        pageIndicatorTextView.setText(
                getString(R.string.first_onboarding_step_count, currentPage + 1, pages.size())
        );

        // On the last page the primary button reads start instead of next.
        primaryButton.setText(
                currentPage == Lists.lastIndex(pages)
                        ? getString(R.string.first_onboarding_start)
                        : getString(R.string.first_onboarding_next)
        );

        // INVISIBLE rather than GONE keeps the skip button's space, so the layout does not shift
        // on the last page.
        skipButton.setVisibility(currentPage == Lists.lastIndex(pages) ? View.INVISIBLE : View.VISIBLE);
    }
}
