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

   private static int spanCountOnALaidOutView() {
      RecyclerView recyclerView = showRecyclerView(null);
      ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 2);
      recyclerView.setLayoutManager(manager);
      return manager.getSpanCount();
   }

   @Test
   public void columnsAreFittedToTheWidthAtOnce() {
      int narrow = spanCountOnALaidOutView();
      assertEquals(3, narrow);
      RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
      assertTrue(spanCountOnALaidOutView() > narrow);
   }

   @Test
   public void columnsAreFittedAfterTheFirstLayoutWhenTheWidthWasZero() {
      ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
      showRecyclerView(manager);
      assertEquals(3, manager.getSpanCount());
   }
}
