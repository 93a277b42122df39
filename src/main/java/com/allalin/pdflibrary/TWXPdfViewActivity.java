/*
 * Hosts a PDF reader screen built from a TWXPdfReaderOptions parcel passed in the launching
 * intent, swapping a reading fragment (TWXViewFragment) and a page-overview fragment
 * (TWXPageFragment) inside a container held by a DrawerLayout. The shown fragment is tracked only
 * as its class-name string in currentFragment, and that string decides which toolbar items are
 * visible, what back does, and what is saved across recreation. The document loads in onCreate, or
 * after the storage permission answer, before the menu exists, so menu items start null and
 * onCreateOptionsMenu reapplies their visibility. Search text is debounced through a main-thread
 * Handler before a search runs, and page, bookmark and error events are reported to the options'
 * handler when one is set.
 */
package com.allalin.pdflibrary;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.Bookmark;
import com.allalin.pdflibrary.list.TWXPageViewAdapter;
import com.allalin.pdflibrary.models.TWXPdfReaderOptions;
import com.allalin.pdflibrary.models.TWXPdfSearchItem;
import com.allalin.pdflibrary.models.TWXSearchPdf;

import java.util.List;

@SuppressWarnings({"ResultOfMethodCallIgnored", "unused", "WeakerAccess"})
public class TWXPdfViewActivity extends AppCompatActivity implements MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener, TWXViewFragment.ViewFragmentListener, TWXPageViewAdapter.TWXPageViewListener {
    // Intent extra key under which a Parcelable TWXPdfReaderOptions is read in onCreate; without
    // it the activity shows a toast and closes.
    public static final String EXTRA_PDF_OPTIONS = "com.allalin.EXTRA_PDF_OPTIONS";
    // Result code set by loadDocument when the options carry no document or one that is not
    // initialised.
    public static final int PDF_FAILED_TO_LOAD = 101;
    // Request code matched in onRequestPermissionsResult to tell the storage request apart.
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    // Bundle key holding the currentFragment class-name string, compared against the view
    // fragment's class name on restore.
    private static final String SAVED_INSTANCE_CURRENT_VIEW = "com.allalin.SAVED_INSTANCE_CURRENT_VIEW";
    // Bundle key holding the page number taken from the options, written back into the options
    // before the fragments are shown.
    private static final String SAVED_INSTANCE_DOCUMENT_PAGE = "com.allalin.SAVED_INSTANCE_DOCUMENT_PAGE";
    // Both permissions are requested together, though onCreate checks only the write permission to
    // decide whether to ask.
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    // The five menu items stay null until onCreateOptionsMenu runs, so code that can run earlier
    // checks them for null.
    private MenuItem searchItem;
    private MenuItem tocItem;
    private MenuItem overviewItem;
    private MenuItem shareItem;
    private MenuItem cancelItem;
    private TWXViewFragment viewFragment;
    private TWXPageFragment pageFragment;
    private TWXPdfReaderOptions options;
    // Class-name string of the fragment on screen; empty before the first switch, so the first
    // switchToFragment call always commits.
    private String currentFragment = "";

    // Scales the HSV value channel by 0.8 and keeps hue and saturation, e.g. white (value 1.0)
    // becomes value 0.8, which is #CCCCCC since 0.8 × 255 = 204.
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    // Uses luma weights 0.299/0.587/0.114 and calls a color light when darkness is below 0.5;
    // white gives darkness 0 (light), pure red gives 1 − 0.299 = 0.701 (dark), and gray 128 gives
    // about 0.498 (light).
    public static boolean colorIsLight(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        DrawerLayout layout = new DrawerLayout(this);
        RelativeLayout fragmentContainer = new RelativeLayout(this);
        // This id is the target of every fragment replace in switchToFragment.
        fragmentContainer.setId(R.id.fragment_manager);
        layout.addView(fragmentContainer);
        super.onCreate(savedInstanceState);
        setContentView(layout);
        this.options = getIntent().getParcelableExtra(EXTRA_PDF_OPTIONS);
        // Uses super.onBackPressed to close directly, skipping this activity's override; returning
        // here leaves both fragments null.
        if (this.options == null) {
            Toast.makeText(this, "please include the options", Toast.LENGTH_LONG).show();
            super.onBackPressed();
            return;
        }
        int backgroundColor = this.options.getBackgroundColor();
        getWindow().getDecorView().setBackgroundColor(backgroundColor);
        int colorPrimary = this.options.getToolbarColor();
        // Both fragments are created anew on each onCreate and share the same options object, so
        // page changes stored in options are visible to both.
        this.pageFragment = TWXPageFragment.newInstance(this.options);
        this.viewFragment = TWXViewFragment.newInstance(this.options);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(colorPrimary);
        // The permission is asked only on API 23+ and only when the "ask_permission" extra is
        // true; when a request is made, loading waits for onRequestPermissionsResult instead of
        // running here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getIntent().getBooleanExtra("ask_permission", false)) {
            int permission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            else
                loadDocument(savedInstanceState);
        } else
            loadDocument(savedInstanceState);
        // Runs after loadDocument, which may already have hidden the action bar for the reading
        // view; this only styles it.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.options.getToolbarColor()));
            if (getSupportActionBar() != null && this.options.showBackButton()) {
                // The back arrow is tinted with the icon tint color so it matches the other
                // toolbar icons.
                Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
                upArrow.setColorFilter(this.options.getToolbarIconTintColor(), PorterDuff.Mode.SRC_IN);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        //change color of status bar icons of android >= 6
        int systembarcolor = darkenColor(backgroundColor);
        Window window = getWindow();
        View view = window.getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If background color is light, show status bar icon in dark color. Otherwise (the color is dark), show it in light color.
            if (!colorIsLight(systembarcolor)) {
                window.setStatusBarColor(systembarcolor);
                // The flag is cleared with XOR only when it is already set, since XOR on an unset
                // flag would turn it on.
                int flag = (view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
                if (flag != 0) {
                    view.setSystemUiVisibility(view.getSystemUiVisibility() ^ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is only supported in api >= 23
                }
            } else {
                window.setStatusBarColor(systembarcolor);
                // A light bar color gets dark icons by adding the light-status-bar flag.
                view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!colorIsLight(systembarcolor)) {
                window.setStatusBarColor(systembarcolor);
            } else {
                window.setStatusBarColor(systembarcolor);
            }
        }
    }

    /**
     * load the pdf
     *
     * @param savedInstanceState
     */
    private void loadDocument(Bundle savedInstanceState) {
        // A failed load sets the result code and goes back; currentFragment is still empty here,
        // so the override falls through to the default back behaviour.
        if (this.options.getDoc() == null || !this.options.isDocInited()) {
            this.setResult(PDF_FAILED_TO_LOAD);
            onBackPressed();
            Toast.makeText(this, "Could not load the pdf", Toast.LENGTH_SHORT).show();
        } else {
            // On recreation the saved page is pushed into options first; a saved view name that is
            // non-null and differs from the view fragment's class name restores the overview with
            // the toolbar shown, and anything else restores the reading view with the toolbar
            // hidden.
            if (savedInstanceState != null) {
                String currentView = savedInstanceState.getString(SAVED_INSTANCE_CURRENT_VIEW);
                int page = savedInstanceState.getInt(SAVED_INSTANCE_DOCUMENT_PAGE);
                options.setPage(page);
                if (currentView != null && !currentView.equals(this.viewFragment.getClass().toString())) {
                    switchToFragment(pageFragment);
                    setToolbarVisibility(true);
                } else {
                    switchToFragment(viewFragment);
                    setToolbarVisibility(false);
                }
            } else {
                switchToFragment(this.viewFragment);
                setToolbarVisibility(false);
            }
            if (getSupportActionBar() != null) {
                // The title gets a color span, an optional typeface span and a size span; an empty
                // title gets none of them.
                Spannable spanText = new SpannableString(this.options.getTitle());
                if (!TextUtils.isEmpty(spanText)) {
                    spanText.setSpan(new ForegroundColorSpan(this.options.getToolbarTextColor()), 0, spanText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    if (this.options.getTitleTypefacePath() != null) {
                        // A TypefaceSpan with an empty family is subclassed so that both drawing
                        // and measuring use a typeface loaded from the options' file path.
                        spanText.setSpan(new TypefaceSpan("") {

                            // Loaded lazily on the first draw or measure and then reused for later
                            // passes.
                            private Typeface tp;

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                applyCustomTypeFace(ds);
                            }

                            @Override
                            public void updateMeasureState(TextPaint paint) {
                                applyCustomTypeFace(paint);
                            }

                            // Fakes only the styles the paint asks for that the file typeface
                            // lacks, e.g. a bold paint (1) with a regular typeface (0) gives 1 &
                            // ~0 = 1 and fake bold, while a bold typeface gives 1 & ~1 = 0 and no
                            // faking.
                            private void applyCustomTypeFace(Paint paint) {
                                if (tp == null) {
                                    tp = Typeface.createFromFile(options.getTitleTypefacePath());
                                }
                                Typeface oldTf = paint.getTypeface();
                                int oldStyle = oldTf == null ? 0 : oldTf.getStyle();
                                int fakeStyle = oldStyle & ~tp.getStyle();
                                if ((fakeStyle & Typeface.BOLD) != 0) {
                                    paint.setFakeBoldText(true);
                                }
                                if ((fakeStyle & Typeface.ITALIC) != 0) {
                                    // A negative horizontal skew of 0.25 imitates an italic slant.
                                    paint.setTextSkewX(-0.25f);
                                }
                                paint.setTypeface(tp);
                            }
                        }, 0, spanText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    spanText.setSpan(new RelativeSizeSpan(this.options.getTitleSize()), 0, spanText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                getSupportActionBar().setTitle(spanText);
            }
            try {
                // The table of contents is hidden when there is no root bookmark or it has no
                // child; on a first load tocItem is still null, so the options flag carries the
                // choice to changeToolbarIcons later.
                Bookmark firstbookmark = this.options.getDoc().getFirstBookmark();
                if (firstbookmark == null || firstbookmark.getFirstChild() == null) {
                    if (tocItem != null)
                        tocItem.setVisible(false);
                    this.options.setToolbarTableOfContentVisible(false);
                }
            } catch (PDFException e) {
                // Any failure reading bookmarks also hides the table of contents, then passes the
                // exception to the handler if one is set.
                this.options.setToolbarTableOfContentVisible(false);
                if (this.options.getHandler() != null) {
                    this.options.getHandler().onPDFException(e, this);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The page comes from options, which goToPage and onPageChanged keep current.
        savedInstanceState.putInt(SAVED_INSTANCE_DOCUMENT_PAGE, this.options.getPage());
        savedInstanceState.putString(SAVED_INSTANCE_CURRENT_VIEW, this.currentFragment);
    }

    private void switchToFragment(Fragment fragment) {
        // Replacing is skipped when the requested fragment's class already matches, yet the
        // toolbar icons are refreshed in both cases.
        if (!this.currentFragment.equals(fragment.getClass().toString())) {
            FragmentManager fragmentManager = this.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            // The name is recorded before the commit so changeToolbarIcons, called right after,
            // sees the new fragment.
            currentFragment = fragment.getClass().toString();
            fragmentTransaction.replace(R.id.fragment_manager, fragment);
            fragmentTransaction.commit();
        }
        changeToolbarIcons();
    }

    private void changeToolbarIcons() {
        // On the reading view each item follows its options flag and cancel is hidden; on any
        // other fragment only cancel is shown, and that branch acts only once the four checked
        // items all exist.
        if (currentFragment == null || viewFragment == null) {
            return;
        } else if (currentFragment.equals(viewFragment.getClass().toString())) {
            //do viewfragment icons logic here
            if (this.searchItem != null) {
                if (options.isToolbarSearchButtonVisible())
                    this.searchItem.setVisible(true);
                else
                    this.searchItem.setVisible(false);
            }
            if (this.tocItem != null) {
                if (options.isToolbarTableOfContentVisible())
                    this.tocItem.setVisible(true);
                else
                    this.tocItem.setVisible(false);
            }
            if (this.overviewItem != null) {
                if (options.isToolbarOverviewButtonVisible())
                    this.overviewItem.setVisible(true);
                else
                    this.overviewItem.setVisible(false);
            }
            if (cancelItem != null) {
                cancelItem.setVisible(false);
            }
            if (shareItem != null)
                shareItem.setVisible(options.isToolbarShareButtonVisible());

        } else {
            //do pagefragment icons logic here
            if (searchItem != null && overviewItem != null && cancelItem != null && tocItem != null) {
                searchItem.setVisible(false);
                overviewItem.setVisible(false);
                shareItem.setVisible(false);
                cancelItem.setVisible(true);
                tocItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate menu items and tint their icons
        getMenuInflater().inflate(R.menu.pdfview, menu);
        this.searchItem = menu.findItem(R.id.action_search);
        this.tocItem = menu.findItem(R.id.action_toc);
        this.shareItem = menu.findItem(R.id.action_share);
        this.overviewItem = menu.findItem(R.id.action_overview);
        this.cancelItem = menu.findItem(R.id.action_cancel);
        changeColorMenuItem(searchItem);
        changeColorMenuItem(tocItem);
        changeColorMenuItem(shareItem);
        changeColorMenuItem(overviewItem);
        //define textview cancel button
        final TextView cancel = new TextView(this);
        cancel.setPadding((int) getResources().getDimension(R.dimen.text_margin), 0, (int) getResources().getDimension(R.dimen.text_margin), 0);
        cancel.setText(R.string.pdf_cancel);
        // Set the color
        cancel.setTextColor(this.options.getToolbarIconTintColor());
        cancel.setBackground(getResources().getDrawable(R.drawable.bubble_animation));
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchToFragment(viewFragment);
            }
        });

        // Set all this fun stuff to the MenuItem
        cancelItem.setActionView(cancel);
        // Reapplies visibility now that the items exist, because switches made during loading
        // found them null.
        this.changeToolbarIcons();
        // Search item
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Focusing the query field puts back the text saved in lastSearch by onCloseSearchView,
        // without submitting it.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchView.setQuery(lastSearch, false);
                }
            }
        });
        // Grab the EditText from the search view and the "X" close button
        EditText searchEditor = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        ImageView closeButton = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        ImageView searchButton = searchView.findViewById(androidx.appcompat.R.id.search_button);
        // Tint the "X" close button
        Drawable closeIcon = closeButton.getDrawable();
        // Mutating before tinting keeps the color filter from spreading to other users of the same
        // drawable.
        closeIcon.mutate();
        closeIcon.setColorFilter(this.options.getToolbarIconTintColor(), PorterDuff.Mode.SRC_IN);

        Drawable searchIcon = searchButton.getDrawable();
        searchIcon.mutate();
        searchIcon.setColorFilter(this.options.getToolbarIconTintColor(), PorterDuff.Mode.SRC_IN);

        // Set the text color and placeholder to the icon tint color
        searchEditor.setTextColor(this.options.getToolbarIconTintColor());
        searchEditor.setHintTextColor(this.options.getToolbarIconTintColor());
        // Add the listener
        searchView.setOnQueryTextListener(this);
        // And the done listener
        searchItem.setOnActionExpandListener(this);
        // The toolbar's direct children are set to center vertically when their layout params are
        // toolbar params.
        Toolbar toolbar = findViewById(R.id.action_bar);
        // If we have a toolbar, iterate through the children so we can set their layout_gravity to be centered
        if (toolbar != null) {
            int childCount = toolbar.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = toolbar.getChildAt(i);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp instanceof Toolbar.LayoutParams) {
                    ((Toolbar.LayoutParams) lp).gravity = Gravity.CENTER_VERTICAL;
                }
            }
        }
        return true;
    }

    /**
     * change the color of a menu icon
     *
     * @param item
     */
    private void changeColorMenuItem(MenuItem item) {
        // Items without an icon are left untouched.
        if (item.getIcon() != null) {
            Drawable icon = item.getIcon();
            icon.mutate();
            icon.setColorFilter(this.options.getToolbarIconTintColor(), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share and overview also notify the handler when one is set; every branch falls through
        // to the superclass result.
        int id = item.getItemId();
        if (id == R.id.action_share) {
            if (this.options.getHandler() != null) {
                this.options.getHandler().onShareButtonClicked(this, this.options.getDoc(), this.options.getPath(), this.options.getTitle());
            }
        } else if (id == R.id.action_toc) {
            // Toggles the table of contents by reading its current visibility from the view
            // fragment.
            this.viewFragment.setVisibilityToc(!this.viewFragment.isTocVisible());
        } else if (id == R.id.action_overview) {
            this.switchToFragment(this.pageFragment);
            if (this.options.getHandler() != null)
                this.options.getHandler().onOverviewPressed(this);
        } else if (id == R.id.action_cancel) {
            this.switchToFragment(this.viewFragment);
        } else if (id == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        this.viewFragment.setVisibilityToc(false);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search field closes the search with false, while submitting and opening
        // the table of contents pass true.
        this.viewFragment.closeSearch(false);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back from the overview returns to the reading view; from anywhere else it takes the
        // default back action.
        if (this.currentFragment != null && this.pageFragment != null && this.currentFragment.equals(this.pageFragment.getClass().toString())) {
            this.switchToFragment(this.viewFragment);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denial, or a cancelled request with empty results, closes the activity. Any other
        // result loads the document without saved state, so the saved page and view are not
        // restored on this path.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)) {
            // super.onBackPressed closes directly, skipping the override's fragment check.
            super.onBackPressed();
        } else {
            this.loadDocument(null);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Three or more characters clear the shown results, stamp the edit time and post a checker
        // after one second; shorter text cancels pending checkers and closes the search.
        if (newText.length() > 2) {
            this.viewFragment.onSearchUpdated(null);
            last_text_edit = System.currentTimeMillis();
            handler.postDelayed(input_finish_checker, delay);
        } else {
            this.viewFragment.setVisibilityToc(false);
            handler.removeCallbacks(input_finish_checker);
            this.viewFragment.closeSearch(false);
        }
        // The latest text is stored whatever its length, and the checker reads it when it fires.
        searchtext = newText;
        if (this.options.getHandler() != null) {
            this.options.getHandler().onSearchTextUpdate(this, newText);
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public void onCloseSearchView() {
        // The query is saved so that refocusing the field restores it; an expanded field is
        // collapsed, otherwise the default back action runs.
        final SearchView searchView = (SearchView) searchItem.getActionView();
        lastSearch = searchView.getQuery().toString();
        if (!searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        //search is over
        this.viewFragment.closeSearch(true);
        // Returning true marks the submit as handled so the SearchView does nothing more.
        return true;
    }

    // Updates options as well as the view, so saved state and the overview see the new page.
    private void goToPage(int page) {
        this.options.setPage(page);
        this.viewFragment.goToPage(page);
    }

    // Page numbering in the view fragment is shown and hidden together with the action bar.
    private void setToolbarVisibility(boolean visible) {
        if (getSupportActionBar() != null) {
            if (visible) {
                getSupportActionBar().show();
                if (this.viewFragment != null) {
                    viewFragment.showPageNumbering();
                }
            } else {
                getSupportActionBar().hide();
                if (this.viewFragment != null) {
                    viewFragment.hidePageNumbering();
                }
            }
        }
    }

    //SEARCH
    private final long delay = 1000; // 1 second after user stops typing
    // Created on the main thread, so the posted checker and the search it starts run on the UI
    // thread.
    private final Handler handler = new Handler();
    // Time of the last long-enough edit, compared by the checker.
    private long last_text_edit = 0;
    private String searchtext = "";
    // Query text restored into the search field when it regains focus.
    private String lastSearch = "";
    // Earlier posts are not removed while typing continues, so several checkers can be pending;
    // each searches only if the latest edit is more than half a second old.
    private final Runnable input_finish_checker = new Runnable() {
        public void run() {
            // Worked case: an edit at time e posts a check for about e+1000; a later edit at e+700
            // makes the test e+1000 > e+1200 false and the check is skipped, while a later edit at
            // e+400 gives e+1000 > e+900 and the newest text is searched.
            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                try {
                    // The length is checked again because the text may have been shortened after
                    // this checker was posted.
                    if (searchtext.length() > 2)
                        new TWXSearchPdf(options.getDoc(), null, new TWXSearchPdf.SearchPdfListener() {
                            @Override
                            public void onListLoaded(List<TWXPdfSearchItem> list) {
                                // Results are handed to the view fragment, whereas the null passed
                                // while typing clears them.
                                viewFragment.onSearchUpdated(list);
                            }
                        }).search(searchtext, 0);
                } catch (PDFException e) {
                    // A failed search is only printed, so the view keeps the cleared state.
                    e.printStackTrace();
                }
            }
        }
    };

    //event from view fragment
    @Override
    public void onSearchItemClicked(TWXPdfSearchItem item) {
        // Jumps to the page of the chosen search hit through goToPage, which also updates options.
        this.goToPage(item.getPageNumber());
    }

    @Override
    public void onOpenTocView() {
        // Opening the table of contents closes any search in progress.
        this.viewFragment.closeSearch(true);
    }

    @Override
    public void onCloseTocView() {

    }

    @Override
    public void onOpenSearchView() {

    }

    @Override
    public void onPageChanged(int newPage) {
        // Negative page numbers are ignored; otherwise the handler gets the page object before
        // options is updated, and a failure in getPage skips the update.
        if (newPage < 0)
            return;
        try {
            if (this.options.getHandler() != null && this.options.getDoc() != null) {
                this.options.getHandler().onPageChanged(this, this.options.getDoc().getPage(newPage));
            }
            this.options.setPage(newPage);
        } catch (PDFException e) {
            if (this.options.getHandler() != null) {
                this.options.getHandler().onPDFException(e, this);
            }
        }

    }

    private void changeToolbarVisibility() {
        if (getSupportActionBar() != null) {
            // Flips the action bar from whatever state it is in now.
            setToolbarVisibility(!getSupportActionBar().isShowing());
        }
    }

    @Override
    public void onDocumentClicked() {
        // A tap on the document shows or hides the toolbar and the page numbering together.
        this.changeToolbarVisibility();
    }

    @Override
    public void onTocItemListenerClicked(Bookmark bookmark) {
        try {
            // Only bookmarks with a destination act: the handler is told, the table of contents
            // closes, and the view jumps to the destination's page index.
            if (bookmark != null && bookmark.getDestination() != null) {
                if (this.options.getHandler() != null) {
                    this.options.getHandler().onBookmarkPressed(this, bookmark);
                }
                this.viewFragment.setVisibilityToc(false);
                this.goToPage(bookmark.getDestination().getPageIndex());
            }

        } catch (PDFException e) {
            if (this.options.getHandler() != null) {
                this.options.getHandler().onPDFException(e, this);
            }

        }
    }


    @Override
    public void onPagePressed(int page) {
        try {
            // The handler gets the page object, and any failure there is reported; the jump and
            // the switch back to the reading view happen either way.
            if (this.options.getHandler() != null) {
                this.options.getHandler().onPagePressed(this, this.options.getDoc().getPage(page));
            }
        } catch (PDFException e) {
            if (this.options.getHandler() != null) {
                this.options.getHandler().onPDFException(e, this);
            }
        }
        this.goToPage(page);
        this.switchToFragment(this.viewFragment);
    }

    @Override
    public void onPDFError(PDFException e) {
        // Errors from the view fragment go to the handler when one is set and are otherwise
        // dropped.
        if (this.options.getHandler() != null) {
            this.options.getHandler().onPDFException(e, this);
        }
    }
}
