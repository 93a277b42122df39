package com.allalin.singleissuelibrary;

import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.JsonArticle;
import com.allalin.singleissuelibrary.model.Publication;

import java.util.ArrayList;

/**
 * The reader activity.
 */
public class TwixlReaderAndroidActivity extends AppCompatActivity {

    /** The publication's articles, in display order. */
    public static ArrayList<Article> articles = new ArrayList<>();
    /** The table of contents, or null when the publication has none. */
    public static ArrayList<JsonArticle> json_articles;
    /** Publication-level settings; defaults until a publication is parsed. */
    public static Publication publicationsettings = new Publication();
    public static boolean isPortrait = true;
    /** The root layout that overlays are added to. */
    public static RelativeLayout root;
}
