/*
 * Checks the sequence-list widget from data to click. The factory is taken from the widget's
 * service and fed to the stack view through a plain adapter. After measuring and laying out, the
 * view holding "Brossage" is found and clicked. The click must start EvenementVisuel with that
 * sequence's code.
 */
package com.brivazo.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brivazo.demo.R;
import com.brivazo.wear.activities.EvenementVisuel;
import com.brivazo.wear.widget.listeseq.ListSeqWidgetProvider;
import com.brivazo.wear.widget.listeseq.ListSeqWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void leWidgetListeLesSequencesEtUnAppuiOuvreLaSequence() {
        Fixture.profil("Léa");
        Fixture.sequence("Zèbre", "");
        // Its code is kept to check the TypeEvt extra of the started activity.
        int brossage = Fixture.sequence("Brossage", "").get_Code();
        Fixture.app().Charger();
        AppWidgetManager awm = AppWidgetManager.getInstance(Fixture.app());
        int id = shadowOf(awm).createWidget(ListSeqWidgetProvider.class, R.layout.widget_layout);
        AdapterView<?> pile = shadowOf(awm).getViewFor(id).findViewById(R.id.stack_view);

        // L'hôte relie la liste au service déclaré, puis affiche ses éléments
        Intent adaptateur = new Intent(Fixture.app(), ListSeqWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory fabrique = Robolectric.setupService(ListSeqWidgetService.class).onGetViewFactory(adaptateur);
        fabrique.onCreate();
        assertEquals(2, fabrique.getCount());
        // "Brossage" is at index 0 although it was created after "Zèbre", so the factory does not
        // list sequences in creation order.
        assertEquals("Brossage", Fixture.texte(fabrique.getViewAt(0).apply(Fixture.app(), null), R.id.textView48));
        // The wildcard type of pile rules out a direct setAdapter call at compile time, so the
        // call is made by reflection with Adapter as the parameter type.
        ReflectionHelpers.callInstanceMethod(pile, "setAdapter", ReflectionHelpers.ClassParameter.from(android.widget.Adapter.class, new BaseAdapter() {
            public int getCount() { return fabrique.getCount(); }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return fabrique.getItemId(i); }
            public View getView(int i, View v, ViewGroup parent) {
                RemoteViews rv = fabrique.getViewAt(i);
                ReflectionHelpers.callInstanceMethod(rv, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
                // Each row is inflated from the factory's RemoteViews into the stack view's own
                // context.
                return rv.apply(parent.getContext(), parent);
            }
        }));
        // Without measure and layout the stack view creates no children, and the search below
        // would find nothing.
        pile.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pile.layout(0, 0, 400, 400);
        View brosse = null;
        for (int i = 0; i < pile.getChildCount(); i++) {
            View v = pile.getChildAt(i);
            // Children without textView48 are skipped before their text is read.
            if (v.findViewById(R.id.textView48) != null && Fixture.texte(v, R.id.textView48).equals("Brossage")) brosse = v;
        }

        // Un appui sur la séquence ouvre EvenementVisuel avec elle
        assertNotNull(brosse);
        // Position 0 is the index of "Brossage" in the factory.
        pile.performItemClick(brosse, 0, 0);
        Fixture.idle();
        // The start is recorded on the application, not on any activity.
        Intent ouverte = shadowOf(Fixture.app()).getNextStartedActivity();
        assertEquals(EvenementVisuel.class.getName(), ouverte.getComponent().getClassName());
        assertEquals(brossage, ouverte.getIntExtra("TypeEvt", -1));
    }
}
