package com.cytalia.music.chebbilal.aghani.pro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This is a grid whose span count is recomputed from the RecyclerView width so that cells come
 * close to a target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

   /** The span count last set through setSpanCount, used as the base column count. */
   protected int columnCount;
   protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

   public ColumnGridLayoutManager(Context context, int columnCount) {
      super(context, columnCount);
   }

   /**
    * The count comes back unchanged when detached, when fitting is off, or while the width is
    * still 0. columnCount must be positive.
    */
   protected final int computeSpanCount(int columnCount) {
      RecyclerView recyclerView = recyclerViewRef.get();
      if(recyclerView == null) {
         return columnCount;
      }

      //If the RecyclerView has a non-zero width, we can use it to figure out our layout. Otherwise, we
      //wait until the results of the layout pass and, at that point, get it from the RecyclerView in the ViewTreeObserver callback.
      if(recyclerView.getWidth() == 0) {
         // Each zero-width call adds another listener, and each listener removes itself after its
         // first callback.
         recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
      } else {
         final Context context = recyclerView.getContext();
         if(DisplayUtils.shouldFitColumns(context)) {
            final int rvWidth = recyclerView.getWidth();
            // For example, a target of 1000 with 4 columns gives 250. At width 1080, 4 columns
            // deviate by 20 and 5 by 34, so the loop stops and 4 is chosen.
            final int cellTargetSize = DisplayUtils.getTargetWidth(context) / columnCount;
            //Given total width, figure out how many columns would provide a view size to closest approximate the
            //target size of the new view? The answer is arrived at by finding the least deviant estimate over the range
            //of options, from columnCount up to columnCount + 8 columns, stopping once the deviation starts growing.
            int prevEstimate = Integer.MAX_VALUE;
            int lowestEstimate = Integer.MAX_VALUE;
            int numCols = columnCount;
            for(int i = 0; i < 9; i++) {
               int estColCount = columnCount + i;
               //Find the estimate of columns we need by calculating, relative to the actual screen width,
               //how wildly off we are from our target by dividing it off.
               int estimate = Math.abs((rvWidth / estColCount) - cellTargetSize);
               // On a tie the smaller column count wins.
               if(estimate < lowestEstimate) {
                  lowestEstimate = estimate;
                  numCols = estColCount;
               } else if(estimate > prevEstimate) {
                  break;
               }
               prevEstimate = estimate;
            }
            return numCols;
         }
      }

      return columnCount;
   }

   @Override
   public void onAttachedToWindow(RecyclerView recyclerView) {
      super.onAttachedToWindow(recyclerView);
      recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
      // The fitted count is not stored as the base, so later computations start again from it.
      super.setSpanCount(computeSpanCount(columnCount));
   }

   @Override
   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(view, recycler);
      recyclerViewRef = new WeakReference<RecyclerView>(null);
   }

   @Override
   public void setSpanCount(int columnCount) {
      super.setSpanCount(columnCount);
      this.columnCount = columnCount;
   }

   protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

      private RecyclerView recyclerView;

      public ColumnLayoutListener(RecyclerView recyclerView) {
         this.recyclerView = recyclerView;
      }

      @Override
      @SuppressWarnings("deprecation")
      public final void onGlobalLayout() {
         // removeOnGlobalLayoutListener exists only from API 16.
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         } else {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }

         //For this second pass, the RecyclerView object should now have a valid width, so recalculate the column count.
         ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
      }
   }
}
