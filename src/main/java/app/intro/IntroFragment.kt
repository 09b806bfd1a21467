/*
 * Runs a three-page keyboard setup walkthrough inside one inflated layout and keeps the current
 * page in a single counter. onCreateView looks up the views, tints the arrow buttons and parses
 * the two HTML step texts once. It then wires click listeners that pass all of these into
 * companion functions. Those functions move the counter, show or hide the arrows at either end,
 * and then call updatePageContent. updatePageContent redraws the image, title, description, action
 * button and the "n/3" indicator from the counter. The action button opens the system input method
 * settings on the first page and the input method picker on later pages.
 */
package app.intro

import android.content.Context.INPUT_METHOD_SERVICE
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.dralanor.lazyboard.R

class IntroFragment : Fragment() {
    /**
     * Zero-based page index, meant to stay in 0..2. Only the companion page functions change it,
     * and updatePageContent reads it to choose the content.
     */
    private var page = 0
    val viewCache = mutableMapOf<Int, View>()
    /**
     * One screenshot per page, indexed by page, so its size has to match the three pages.
     */
    private val images = arrayListOf(
        R.drawable.installing_1,
        R.drawable.installing_4,
        R.drawable.installing_5,
    )
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_intro, container, false)

        val imageView: ImageView = view.findViewById(R.id.imageView)
        val title: TextView = view.findViewById(R.id.title)
        val description: TextView = view.findViewById(R.id.description)
        val actionButton: Button = view.findViewById(R.id.action)

        val nextButton: AppCompatImageButton = view.findViewById(R.id.next)
        val previousButton: AppCompatImageButton = view.findViewById(R.id.previous)
        val perPage: TextView = view.findViewById(R.id.perPage)

        // SRC mode replaces the background's pixels with the solid colour, so both arrow
        // backgrounds become one flat colour whatever the drawable holds.
        nextButton.background.colorFilter = PorterDuffColorFilter(Color.parseColor("#002899"), PorterDuff.Mode.SRC)
        previousButton.background.colorFilter = PorterDuffColorFilter(Color.parseColor("#002899"), PorterDuff.Mode.SRC)


        // The walkthrough starts at page 0, where there is nothing to go back to.
        previousButton.visibility = INVISIBLE

        // Parsed once in legacy HTML mode, so markup in the string resources renders as styled
        // text, and the same objects are reused on every page change.
        val step1 = HtmlCompat.fromHtml(resources.getString(R.string.intro_step_1), HtmlCompat.FROM_HTML_MODE_LEGACY)
        val step2 = HtmlCompat.fromHtml(resources.getString(R.string.intro_step_2), HtmlCompat.FROM_HTML_MODE_LEGACY)


        // Initial page update
        updatePageContent(imageView, actionButton, description, title, step1, step2, perPage)

        // The views are passed in explicitly because the companion functions hold no references of
        // their own.
        previousButton.setOnClickListener {
            goToPreviousPage(this, previousButton, nextButton, imageView, actionButton, description, title, step1, step2, perPage, it)
        }

        // Set listener for action button
        actionButton.setOnClickListener {
            onActionClicked(this, it)
        }

        nextButton.setOnClickListener {
            showNextPage(this, nextButton, previousButton, imageView, actionButton, description, title, step1, step2, perPage, it)
        }


        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    companion object {
        fun goToPreviousPage(fragment: IntroFragment, previousButton: AppCompatImageButton, nextButton: AppCompatImageButton, imageView: ImageView, actionButton: Button, description: TextView, title: TextView, step1: CharSequence, step2: CharSequence, perPage: TextView, view: View): Unit {
            return showPreviousPage(fragment, previousButton, nextButton, imageView, actionButton, description, title, step1, step2, perPage, view)

        }

        private fun showPreviousPage(fragment: IntroFragment, previousButton: AppCompatImageButton, nextButton: AppCompatImageButton, imageView: ImageView, actionButton: Button, description: TextView, title: TextView, step1: CharSequence, step2: CharSequence, perPage: TextView, view: View): Unit {
            // Landing on 0 hides the back arrow. Any other landing page reshows the forward arrow,
            // which only page 2 hides. For example, going from 2 to 1 makes next visible, and then
            // going from 1 to 0 hides previous.
            fragment.page--
            if (fragment.page == 0) {
                previousButton.visibility = INVISIBLE
            } else {
                nextButton.visibility = VISIBLE
            }
            fragment.updatePageContent(imageView, actionButton, description, title, step1, step2, perPage)
        }

        private fun onActionClicked(fragment: IntroFragment, view: View) {
            // Page 0 sends the user to the system settings to enable the keyboard. Any other page
            // opens the picker, but the button is visible only on pages 0 and 1.
            if (fragment.page == 0) {
                fragment.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
            } else {
                // requireActivity throws if the fragment is no longer attached to an activity.
                val imm = fragment.requireActivity().getSystemService(
                    INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showInputMethodPicker()
            }
        }

        private fun showNextPage(fragment: IntroFragment, nextButton: AppCompatImageButton, previousButton: AppCompatImageButton, imageView: ImageView, actionButton: Button, description: TextView, title: TextView, step1: CharSequence, step2: CharSequence, perPage: TextView, view: View): Unit {
            // Landing on 2 hides the forward arrow, and any other landing page reshows the back
            // arrow. For example, going from 0 to 1 makes previous visible.
            fragment.page++
            if (fragment.page == 2) {
                nextButton.visibility = INVISIBLE
            } else {
                previousButton.visibility = VISIBLE
            }
            fragment.updatePageContent(imageView, actionButton, description, title, step1, step2, perPage)
        }

    }
    private fun updatePageContent(imageView: ImageView, actionButton: Button, description: TextView, title: TextView, step1: CharSequence, step2: CharSequence, perPage: TextView) {
        // Keeps images[page] from throwing IndexOutOfBoundsException if page ever leaves 0..2.
        if(page in 0..<3){
            imageView.setImageResource(images[page])
        }
        when(page) {
            0, 1 -> {
                actionButton.visibility = VISIBLE
                description.visibility = VISIBLE
            }
            else -> {
                // The last page has no action and no description.
                actionButton.visibility = INVISIBLE
                description.visibility = INVISIBLE
            }
        }

        when (page) {
            0 -> {
                actionButton.text = getString(R.string.enable_in_settings)
                title.text = getString(R.string.step1)
                description.text = step1
            }
            1 -> {
                actionButton.text = getString(R.string.select_input_method)
                title.text = getString(R.string.step2)
                description.text = step2
            }
            // Only the title changes here, so the action text and description keep their page 1
            // values while hidden.
            2 -> title.text = getString(R.string.use_lazy_board)
        }

        // Shown one-based, so page 1 displays "2/3".
        perPage.text = "${page + 1}/3"
    }

}
