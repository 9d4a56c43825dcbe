/*
 * Base for screens that show or edit one entity. When the launching intent carries an ID, it
 * starts a loader whose subclass-made Loader fetches the entity, and the result goes to onDisplay.
 * A save item in the WithMenu menu runs onProcessValidation on the main thread. It then runs
 * onValidateAsynchrone on a background AsyncTask and hands its result to onValidateFinished.
 */
package com.brivazo.common.activities.baseactivity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.application.taf.wear.commun.R;
import com.brivazo.common.annotations.WithMenu;
import com.brivazo.common.entities.IEntity;
import com.brivazo.common.optional.OptionalValue;

public abstract class EntityActivity<T extends IEntity> extends AbstractBaseActivity{

    /**
     * Becomes true only when the intent carries an ID, meaning an existing entity is being loaded.
     */
    protected boolean editMode = false;


    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {

            if(intent.hasExtra(AbstractBaseIntent.TITLE)) {
                setTitle(intent.getStringExtra(AbstractBaseIntent.TITLE));
            }

            if(intent.hasExtra(AbstractBaseIntent.ID)) {
                editMode = true;
                Bundle bundle = new Bundle();
                // The ID extra is passed on as a String, whatever type it was stored with.
                Object idExtra = intent.getExtras().get(AbstractBaseIntent.ID);
                // Example: an id stored with idAsLong(42) arrives in the bundle as "42"; a null
                // extra stays null.
                bundle.putString(AbstractBaseIntent.ID, idExtra != null ? String.valueOf(idExtra) : null);
                // Fixed loader id, also used by onLoadFinished to destroy this same loader.
                getSupportLoaderManager().initLoader(0xffff, bundle, new EntityLoaderCallback());
            }
        }
    }

    private class EntityLoaderCallback implements LoaderManager.LoaderCallbacks<OptionalValue<T>>{

        @Override
        public Loader<OptionalValue<T>> onCreateLoader(int id,Bundle args) {
            if( args != null && args.containsKey(AbstractBaseIntent.ID))
            {
                String entityId = args.getString(AbstractBaseIntent.ID);
                return EntityActivity.this.onCreateLoader(id, entityId,args);
            }
            // Without an ID argument no loader is created.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<OptionalValue<T>> loader, OptionalValue<T> data) {
            showRefreshIndicator(false);
            // The loaded value goes to onDisplay, an empty result calls onDisplay with null, and a
            // recorded exception is shown in an error dialog.
            data.with(value -> onDisplay(value))
                    .without(() -> onDisplay(null))
                    .ifException(exception -> EntityActivity.this.displayError("Erreur", exception.getMessage() ));
            // Destroyed after one delivery, so no further results reach this callback.
            getSupportLoaderManager().destroyLoader(0xffff);
        }

        @Override
        public void onLoaderReset(Loader<OptionalValue<T>> loader) {}
    }

    protected void onMenuInit(Menu menu) {

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Without a WithMenu annotation no menu is inflated, but onMenuInit still runs.
        WithMenu withMenu = this.getClass().getAnnotation(WithMenu.class);
        if( withMenu != null) {
            inflater.inflate(withMenu.value(),menu);

            MenuItem menuItem = menu.findItem(R.id.menu_item_save);
            if(menuItem != null) {
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // A false or throwing onProcessValidation stops the save before any
                            // background work starts; an exception is shown in an error dialog.
                            if(onProcessValidation()) {
                                EntityActivity.this.showLongOperation(true);
                                new ValidationTask().execute();
                            }
                        }catch (Exception e) {
                            EntityActivity.this.displayError("Erreur",e.getMessage());
                        }
                        // The click is reported as handled in every case.
                        return true;

                    }
                });
            }
        }
        onMenuInit(menu);
        return true;
    }

    protected boolean onProcessValidation() throws Exception {
        return true;
    }

    private class ValidationTask extends AsyncTask<Void,Void, OptionalValue<String>> {

        @Override
        protected OptionalValue<String> doInBackground(Void[] voids) {
            try {
                // Runs off the main thread; any exception becomes an OptionalValue holding it, so
                // onPostExecute still runs.
                return  onValidateAsynchrone();
            }catch (Exception e ) {
                return OptionalValue.noValueWithException(e);
            }

        }

        @Override
        protected void onPostExecute(OptionalValue<String> value) {
            // Back on the main thread: hides the progress shown before the task started, then
            // hands over the result.
            EntityActivity.this.showLongOperation(false);
            onValidateFinished(value);
        }
    }

    protected OptionalValue<String> onValidateAsynchrone() throws Exception {
        return OptionalValue.noValue();
    }

    protected void onValidateFinished(OptionalValue<String> value) {
        
    }

    protected void showRefreshIndicator(boolean visible) {

    }

    protected void showLongOperation(boolean visible) {

    }

    protected OptionalValue<T> onAsyncLoad(String id, Bundle args) throws Exception
    {
        return OptionalValue.noValue();
    }

    protected abstract Loader<OptionalValue<T>> onCreateLoader(int id, String entityId, Bundle args);
    protected abstract void onDisplay(T entity);
}
