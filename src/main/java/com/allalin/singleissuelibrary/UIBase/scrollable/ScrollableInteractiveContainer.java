/*
 * Top layer of a scrollable area, holding the interactive views drawn above the background. Its
 * cleanup releases the resources of direct children before removing them all: ImageViews lose
 * their bitmaps, multistate flippers run their own cleanUp, and FrameLayouts are searched down one
 * fixed path for web views to unload.
 */
package com.allalin.singleissuelibrary.UIBase.scrollable;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.singleissuelibrary.UIBase.multistate.MultistateViewFlipper;
import com.allalin.singleissuelibrary.UIBase.webview.UIWebview;

public class ScrollableInteractiveContainer extends RelativeLayout {
    public ScrollableInteractiveContainer(Context context) {
        super(context);
    }

    /**
     * The instanceof tests form an else-if chain, so a child that matches an earlier type is never
     * checked against the later ones.
     */
    public void cleanup() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if( child instanceof ImageView ){
                ((ImageView) child).setImageBitmap(null);
            } else if( child instanceof MultistateViewFlipper ){
                ((MultistateViewFlipper) child).cleanUp();
            } else if( child instanceof FrameLayout){
                FrameLayout childFL = (FrameLayout) child;

                // Web views are unloaded only at exactly this nesting: FrameLayout, FrameLayout,
                // LinearLayout, FrameLayout, then the UIWebview; one at any other depth is not
                // reached.
                for(int childIndex=0;childIndex<childFL.getChildCount();childIndex++){
                    View childChild = childFL.getChildAt(childIndex);
                    if( childChild instanceof FrameLayout  ){
                        FrameLayout childChildFL = (FrameLayout) childChild;
                        for(int childIndexPage=0;childIndexPage<childChildFL.getChildCount();childIndexPage++){
                            View childChildPage = childChildFL.getChildAt(childIndexPage);
                            if( childChildPage instanceof  LinearLayout){
                                LinearLayout childPageLinearLayout = (LinearLayout) childChildPage;
                                for(int childIndexPageRow=0;childIndexPageRow<childPageLinearLayout.getChildCount();childIndexPageRow++){
                                    View childChildPageRow = childPageLinearLayout.getChildAt(childIndexPageRow);
                                    if( childChildPageRow instanceof FrameLayout ){
                                        FrameLayout childChildPageRowFL = (FrameLayout) childChildPageRow;
                                        for(int childIndexPageRowImage=0;childIndexPageRowImage<childChildPageRowFL.getChildCount();childIndexPageRowImage++){
                                            View childChildPageRowImageView = childChildPageRowFL.getChildAt(childIndexPageRowImage);
                                            if( childChildPageRowImageView instanceof UIWebview ){
                                                ((UIWebview) childChildPageRowImageView).unloadWebview();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs after the loop, so the indexes stay valid while the children are visited; removing
        // views inside the loop would shift them.
        this.removeAllViews();
    }
}
