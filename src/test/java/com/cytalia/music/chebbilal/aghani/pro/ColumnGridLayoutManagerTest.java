/*
 * Robolectric tests of how ColumnGridLayoutManager sets its span count. Each test puts the manager
 * into a RecyclerView that is the content of a freshly set-up Activity, calls idle, and then reads
 * getSpanCount. The first test lays out the same manager under two screen configurations and
 * checks that the count follows the width both up and down. The second attaches the manager before
 * the view has any width and expects the count to be fitted once layout has run.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import static com.cytalia.music.chebbilal.aghani.pro.AndroidHost.idle;
import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

   /**
    * A non-null managerBeforeLayout is attached before setContentView, so it sees the view while
    * it still has no width; null leaves the view without a manager.
    */
   private static RecyclerView showRecyclerView(ColumnGridLayoutManager managerBeforeLayout) {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      RecyclerView recyclerView = new RecyclerView(activity);
      if(managerBeforeLayout != null) {
         recyclerView.setLayoutManager(managerBeforeLayout);
      }
      activity.setContentView(recyclerView);
      idle();
      return recyclerView;
   }

   /**
    * Attaches the manager only after the view has been shown, reads the count, then detaches it,
    * because a RecyclerView refuses a layout manager already attached to another view and the same
    * manager is reused on the next call.
    */
   private static int spanCountOnALaidOutView(ColumnGridLayoutManager manager) {
      RecyclerView recyclerView = showRecyclerView(null);
      recyclerView.setLayoutManager(manager);
      int spanCount = manager.getSpanCount();
      recyclerView.setLayoutManager(null);
      return spanCount;
   }

   @Test
   public void columnsAreFittedToTheWidthAtOnceAndAgainWhenItShrinks() {
      ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
      // The qualifiers must be set before the helper runs, because the Activity it builds picks up
      // the configuration current at that moment.
      RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
      int wide = spanCountOnALaidOutView(manager);
      RuntimeEnvironment.setQualifiers("w320dp-h470dp-port");
      // The manager was built with 2, yet a 320dp width expects 3, so the count comes from the
      // width rather than from the constructor argument.
      assertEquals(3, spanCountOnALaidOutView(manager));
      assertTrue(wide > 3);
   }

   @Test
   public void columnsAreFittedAfterTheFirstLayoutWhenTheWidthWasZero() {
      ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
      showRecyclerView(manager);
      assertEquals(3, manager.getSpanCount());
   }
}
