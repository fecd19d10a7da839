/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio, scaling to fit
 * the available width, the height, or both, as chosen by XML attributes read once in the
 * constructor. Before scaling, onMeasure can shrink the available space to a fraction of an
 * ancestor view found by ID. It then passes exact measure specs to ImageView.onMeasure. Padding is
 * taken off the limits first and added back to the computed size.
 */
package com.brameto.lagudygtaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView subclass that can be constrained in height and width to maintain
 * the aspect ratio of the image it contains.
 */
public class AspectRatioImageView extends ImageView 
{
   /**
    * Set from the aspectMatch bit flags; with neither set, measuring falls through to plain
    * ImageView behaviour.
    */
   private final boolean matchWidth;
   private final boolean matchHeight;
   /**
    * ID of the ancestor whose size caps this view; -1 when the attribute is absent, which skips
    * the ancestor search.
    */
   private final int referenceViewId;
   private final double widthRatio;
   private final double heightRatio;
   
   public AspectRatioImageView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }
   
   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      // Both ratios default to 1, which also turns off the reference-view limit below.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // The constraint flags: 1 = match width, 2 = match height
      this.matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
      this.matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
      this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
      a.recycle();
   }
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      final int wSize = MeasureSpec.getSize(widthMeasureSpec);
      final int hSize = MeasureSpec.getSize(heightMeasureSpec);
      final int hPadding = getPaddingLeft() + getPaddingRight();
      final int vPadding = getPaddingTop() + getPaddingBottom();
      // Content limits exclude padding: a 300 px spec with 10 px padding on each side gives wLimit
      // 280.
      double wLimit = wSize - hPadding;
      double hLimit = hSize - vPadding;

      // Limit size AND match view class to the size of the reference view, if possible...
      if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1))
      {
         ViewParent p = getParent();
         // Walks up from the direct parent until a View with the reference ID is found or the
         // chain leaves the View tree; a null or non-View parent breaks out before p.getParent()
         // is called on it.
         do
         {
            View v = (p instanceof View) ? (View)p : null;
            if (v == null)
               break;
            else if (v.getId() == referenceViewId)
            {
               ViewGroup.LayoutParams lp = v.getLayoutParams();
               if (lp != null)
               {
                  // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                  // are negative constants, so the ancestor's measured width is used instead.
                  // Example: lp.width 400, widthRatio 0.5 and hPadding 20 give a limit of 180.
                  double refWidth = (lp.width > 0) ? lp.width : v.getMeasuredWidth();
                  double refWidthLimit = refWidth * widthRatio - hPadding;
                  double refHeightLimit = (lp.height > 0) ? (lp.height * heightRatio - vPadding) : (v.getMeasuredHeight() * heightRatio - vPadding);
                  // Caps only tighten: a non-positive reference limit, or one larger than the
                  // spec-derived limit, is ignored.
                  if (refWidthLimit > 0 && wLimit > refWidthLimit)
                     wLimit = refWidthLimit;
                  if (refHeightLimit > 0 && hLimit > refHeightLimit)
                     hLimit = refHeightLimit;
               }
               break;
            }
         }
         while ((p = p.getParent()) != null);
      }

      // Constrain height and / or width to maintain the correct aspect ratio...
      Drawable d = getDrawable();
      if (d != null)
      {
         if (matchWidth && matchHeight)
         {
            final double origW = d.getIntrinsicWidth();
            final double origH = d.getIntrinsicHeight();

            // A drawable without an intrinsic size reports -1, so no aspect ratio exists and
            // normal measuring is used.
            if (origW > 0 && origH > 0)
            {
               // use the smaller ratio for width & height
               final double widthRatio = Math.abs(wLimit / origW);
               final double heightRatio = Math.abs(hLimit / origH);
               final double ratio = Math.min(widthRatio, heightRatio);

               // Adding 0.5 before the int cast rounds to the nearest pixel; the EXACTLY specs
               // then force ImageView to take this size.
               final int newW = (int)(origW * ratio + 0.5) + hPadding;
               final int newH = (int)(origH * ratio + 0.5) + vPadding;

               super.onMeasure(MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY), 
                               MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));
            }
            // we have nothing specified
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (matchWidth)
         {
            // we have width specified
            final double origW = d.getIntrinsicWidth();
            if (origW > 0)
            {
               final double origH = d.getIntrinsicHeight();
               // The height follows the width limit: wLimit 300 with a 200x100 drawable gives
               // 150.5, which is truncated to 150 and then gets vertical padding added. The
               // incoming width spec is passed through unchanged.
               final int newH = (int)((wLimit * origH) / origW + 0.5) + vPadding;
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));
            }
            // we have nothing specified
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else if (matchHeight)
         {
            // we have height specified
            final double origH = d.getIntrinsicHeight();
            if (origH > 0)
            {
               final double origW = d.getIntrinsicWidth();
               // Mirrors the width case: the width comes from hLimit and the drawable's
               // width-to-height ratio, while the height spec is passed through.
               final int newW = (int)((hLimit * origW) / origH + 0.5) + hPadding;
               super.onMeasure(MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY), 
                               heightMeasureSpec);
            }
            // we have nothing specified
            else
            {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         }
         else
         {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      }
      else
      {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
