/*
 * Runs a three-page intro in which showCurrentPage reads the shared currentPage index and redraws
 * the image, texts, step counter, button label and skip visibility for that page. The primary
 * button moves the index forward, or on the last page calls completeOnboarding, which stores a
 * seen flag in the default shared preferences, opens Main and finishes. Skip always goes straight
 * to completeOnboarding. Back moves the index down one page, and on the first page it closes the
 * activity without setting the flag.
 */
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

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.dralanor.lazyboard.R;

import java.util.Arrays;
import java.util.List;

public final class OnboardingActivity extends AppCompatActivity {
    /** One page of the intro: its image, title and message. */
    public static final class OnboardingPage {
        public final int imageRes;
        public final int titleRes;
        public final int messageRes;

        OnboardingPage(int imageRes, int titleRes, int messageRes) {
            this.imageRes = imageRes;
            this.titleRes = titleRes;
            this.messageRes = messageRes;
        }
    }

    /**
     * Index of the page shown first; pages are addressed from 0 to pages.size() - 1.
     */
    public static final int START_PAGE = 0;

    /**
     * Pages are shown in list order. Every last-page check uses pages.size(), so adding a page
     * needs no other change.
     */
    public final List<OnboardingPage> pages = Arrays.asList(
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
    /**
     * Shared by the click handler, the back handler and showCurrentPage. It stays within the
     * bounds of pages because the handlers never step below 0 or past the last index.
     */
    public int currentPage = START_PAGE;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // These lookups must come after setContentView, because the views belong to that layout.
        this.imageView = (ImageView) findViewById(R.id.onboardingImageView);
        this.titleTextView = (TextView) findViewById(R.id.onboardingTitleTextView);
        this.messageTextView = (TextView) findViewById(R.id.onboardingMessageTextView);
        this.pageIndicatorTextView = (TextView) findViewById(R.id.pageIndicatorTextView);
        this.primaryButton = (Button) findViewById(R.id.onboardingPrimaryButton);
        this.skipButton = (TextView) findViewById(R.id.skipButton);

        // Next page, or Start on the last one.
        primaryButton.setOnClickListener(v -> {
            // With three pages the last index is 2, so a click on page 0 or 1 moves forward and a
            // click on page 2 finishes.
            if (currentPage == pages.size() - 1) {
                completeOnboarding();
            } else {
                currentPage++;
                showCurrentPage();
            }
        });

        skipButton.setOnClickListener(v -> completeOnboarding());

        // Registered with this activity as its lifecycle owner and enabled from the start, so it
        // replaces the default back action on every page.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (currentPage > 0) {
                    currentPage--;
                    showCurrentPage();
                } else {
                    // Leaves without writing the seen flag, so the intro is not marked as done.
                    finish();
                }
            }
        });

        // Draws START_PAGE once at creation; every later redraw comes from the handlers.
        showCurrentPage();
    }

    public final void completeOnboarding() {
        // apply updates the preferences in memory at once and writes them to disk in the
        // background.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("FIRST_OPEN_ONBOARDING_SEEN", true).apply();
        startActivity(new Intent(this, Main.class));
        // finish removes the intro from the back stack, so pressing back in Main does not return
        // here.
        finish();
    }

    public final void showCurrentPage() {
        OnboardingPage page = pages.get(currentPage);

        imageView.setImageResource(page.imageRes);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // This cast requires the image view's parent to be a FrameLayout; any other parent type
        // throws ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);

        titleTextView.setText(page.titleRes);
        messageTextView.setText(page.messageRes);

        // The count is one-based: at index 1 of three pages, the format string receives 2 and 3.
        pageIndicatorTextView.setText(
                getString(R.string.first_onboarding_step_count, currentPage + 1, pages.size())
        );

        primaryButton.setText(
                currentPage == pages.size() - 1
                        ? getString(R.string.first_onboarding_start)
                        : getString(R.string.first_onboarding_next)
        );

        // INVISIBLE, unlike GONE, keeps the space of the skip view on the last page.
        skipButton.setVisibility(currentPage == pages.size() - 1 ? View.INVISIBLE : View.VISIBLE);
    }
}
