/*
 * Base for the app's screens, giving them a fixed startup order and shared helpers. onCreate sets
 * the layout named by the class's WithLayout annotation and binds the toolbar, drawer, navigation
 * view and other optional views from it. It then calls the subclass's initInstance and
 * onHandleIntent, in that order. The remaining methods show dialogs, snackbars and fragment
 * dialogs, and set the toolbar's navigation icon. They also turn raw activity results into
 * ActivityResult objects delivered to an overridable hook. Views absent from the layout stay null,
 * and each helper that uses one checks for that first.
 */
package com.brivazo.common.activities.baseactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.application.taf.wear.commun.R;
import com.brivazo.common.activities.baseactivity.result.ActivityResult;
import com.brivazo.common.activities.baseactivity.result.IntentActivityResultBuilder;
import com.brivazo.common.annotations.WithLayout;
import com.brivazo.common.annotations.helper.WidgetAnnotationHelper;
import com.brivazo.common.dialogs.message.MessageSupportFragmentDialog;
import com.brivazo.common.dialogs.progress.ProgressFragmentDialog;
import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.common.utils.SoftKeyboardUtil;

public abstract class  AbstractBaseActivity extends AppCompatActivity implements android.support.design.widget.NavigationView.OnNavigationItemSelectedListener {

    /**
     * Appcompat's built-in clear and back-arrow drawables, used as toolbar navigation icons by the
     * two setup methods below.
     */
    @DrawableRes
    private static int CANCEL_ICONE_RES = android.support.v7.appcompat.R.drawable.abc_ic_clear_material;
    @DrawableRes
    private static int BACK_ICONE_RES = android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material;
    //region [ - - - - - - - - - - - - - - - - - - - - -  Variables - - - - - - - - - - - - - - - - - - - - - - - ]
    protected CoordinatorLayout coordinatorLayout;
    /**
     * These views stay null when the layout lacks the matching id or the class has no WithLayout
     * annotation.
     */
    protected DrawerLayout drawer;
    protected Toolbar toolbar;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected NavigationView navigationView;
    /**
     * Created with the activity, so posted work runs on the main thread that built it.
     */
    protected Handler handler = new Handler();
//endregion

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        // onCreate is final so subclasses cannot change this order; they hook in through
        // initInstance and onHandleIntent instead.
        super.onCreate(savedInstanceState);
        WithLayout withLayout = this.getClass().getAnnotation(WithLayout.class);
        // Without the annotation no content view is set here and none of the base views are looked
        // up, so the subclass sets its own layout in initInstance.
        if(withLayout != null) {
            setContentView(withLayout.value());
            initbase();
        }
        // Runs after initbase so the subclass already sees the bound views; onHandleIntent then
        // receives the launching intent.
        initInstance(savedInstanceState);
        onHandleIntent(getIntent());
    }

    //region [ - - - - - - - - - - - - - - - - - - - - - Init Boot - - - - - - - - - - - - - - - - - - - - - - - ]
    private final void initbase() {
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        drawer = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            if (drawer != null) {
                // The toggle ties the drawer to the toolbar's navigation icon; syncState makes the
                // icon match whether the drawer is currently open.
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_opened, R.string.drawer_closed);
                drawer.addDrawerListener(toggle);
                toggle.syncState();
                drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Opening the drawer hides the soft keyboard.
                        SoftKeyboardUtil.hide(AbstractBaseActivity.this);
                    }
                });

            }
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            // Both header fields are looked up in the first header view and filled with fixed text
            // when present.
            TextView userLogin = navigationView.getHeaderView(0).findViewById(R.id.userLoginNavHeader);
            if( userLogin != null) {
                userLogin.setText("");
            }
            TextView  appVersionTextView = navigationView.getHeaderView(0).findViewById(R.id.appVersionTextView);
            if (appVersionTextView != null) {
                appVersionTextView.setText(".-1");
            }
            // Menu taps come back to onNavigationItemSelected below.
            navigationView.setNavigationItemSelectedListener(this);
        }

    }
    /**
     * Initialiser les @Find si presents
     */
    protected void initWidgets(){
        // Not called by onCreate; a subclass calls it itself once its content view is in place,
        // and it processes the whole content root.
        WidgetAnnotationHelper.process(this,findViewById(android.R.id.content));
    }
    /**
     * Initilisaer les données si presentes
     */
    protected abstract void initInstance(Bundle savedInstanceState);
    //endregion


    //region [ - - - - - - - - - - - - - - - - - - - - - - Handler Message - - - - - - - - - - - - - - - - - - - - - -  ]
    protected void onHandleIntent(Intent intent) {

    }

    public void displayMessage(String title,String message) {
        // The cast picks the OnDismissListener overload, because a bare null would match both
        // three-argument overloads and not compile.
        displayMessage(title,message,(DialogInterface.OnDismissListener) null);
    }

    public void displayMessage(String title,String message,DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setOnDismissListener(dismissListener);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Unlike the overload above, the listener here runs when Ok is pressed, and the dialog gets no
     * dismiss listener.
     */
    public void displayMessage(String title, String errorMessage, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AbstractBaseActivity.this);
        builder.setTitle(title);
        builder.setMessage(errorMessage);
        builder.setPositiveButton("Ok",onClickListener);
        builder.create().show();
    }


    public void displayError(String title, String errorMessage) {
        displayMessage(title,errorMessage);
    }


    public void displaySnack(String message,int duration) {
        // Does nothing when the layout has no coordinatorLayout, so the message is dropped.
        if(coordinatorLayout != null){
            Snackbar.make(coordinatorLayout, message, duration).show();
        }
    }

    public void displaySnack(@StringRes int message,int duration) {
        if(coordinatorLayout != null){
            Snackbar.make(coordinatorLayout, message, duration).show();
        }
    }

    public void displayLongOperation(String title, String message) {
        // Shown under the tag that dismissLongOperation looks up.
        ProgressFragmentDialog.newInstance(title,message).show(getSupportFragmentManager(), "progressFragmentDialog");
    }

    public void dismissLongOperation() {
        DialogFragment dialog = (DialogFragment ) getSupportFragmentManager().findFragmentByTag("progressFragmentDialog");
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    public void displayLongMessage(String title, String message) {
        MessageSupportFragmentDialog.newInstance(title,message).show(getSupportFragmentManager(), "messageFragmentDialog");
    }
    public void dismissLongMessage() {
        DialogFragment dialog = (DialogFragment ) getSupportFragmentManager().findFragmentByTag("messageFragmentDialog");
        if(dialog != null) {
            dialog.dismiss();
        }
    }
    public void displayLongError(String title, String errorMessage,String tag) {
        // Uses the same tag as displayLongMessage, so dismissLongMessage also closes this dialog.
        MessageSupportFragmentDialog.newInstance(title,errorMessage,tag).show(getSupportFragmentManager(), "messageFragmentDialog");
    }
    //endregion

    protected void setupToolbarIconAsBack()
    {
        if(toolbar != null) {
            toolbar.setNavigationIcon(BACK_ICONE_RES);
            // The back and cancel setups differ only in the icon; both close the activity when the
            // navigation button is tapped.
            toolbar.setNavigationOnClickListener(OneTimeClickEventFilter.with(v -> AbstractBaseActivity.this.finish()));
        }
    }

    protected void setupToolbarIconAsCancel()
    {
        if(toolbar != null) {
            toolbar.setNavigationIcon(CANCEL_ICONE_RES);
            toolbar.setNavigationOnClickListener(OneTimeClickEventFilter.with(v -> AbstractBaseActivity.this.finish()));
        }
    }

    //region [ - - - - - - - - - - - - - - - - - - - - - - - Activity Result  - - - - - - - - - - - - - - - - - - - - - ]
    /**
     * Cette methode à un caractere final car elle va appeler la methode onActivityResult au couleurs d'un resultat
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Any exception from building the result or from the subclass hook is caught and shown
            // as an "Erreur interne" dialog with its message.
            ActivityResult result = ActivityResult.from(requestCode, resultCode, data);
            if( result.getSnackMessage().hasValue()) {
                // Posted through the handler, so the snackbar shows on a later pass of the main
                // message queue rather than inside this callback.
                handler.post(() -> displaySnack(result.getSnackMessage().getValue(),Snackbar.LENGTH_LONG));
            }
            onActivityResult(result);
        }catch (Exception e) {
            displayMessage("Erreur interne",e.getMessage());
        }
    }

    /**
     * Cette methode à été spécialisé afin d'eviter d'avoir a geré les details d'un onActivityResult
     */
    protected void onActivityResult(ActivityResult activityResult) throws Exception {

    }
    //endregion

    //region [ - - - - - - - - - - - - - - - - - - - - - - - Builders methodss - - - - - - - - - - - - - - - - - - - - ]
    protected IntentActivityResultBuilder buildResultSuccess() {
        // Both builders start from this activity; what they set up is defined by
        // IntentActivityResultBuilder.
        return  IntentActivityResultBuilder.withSuccess(this);
    }
    protected IntentActivityResultBuilder buildResultFailure() {
        return  IntentActivityResultBuilder.withFailure(this);
    }
    //endregion

    //region [ - - - - - - - - - - - - - - - - - - - - -- - OnNavigationItemSelected  - - - - - - - - - - - - - - - - ]
    protected void closeDrawers() {
        if(drawer != null) {
            drawer.closeDrawers();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false tells NavigationView not to show the item as selected; subclasses
        // override this to handle items.
        return false;
    }

    //endregion

}
