/*
 * Base fragment for screens stacked in R.id.content_frame. It hides the soft keyboard when created
 * and when stopped, and pushes child fragments onto the back stack with slide animations. Results
 * go back to the requesting fragment through the target link set when a child is opened. Argument
 * bundles carry an ACTION string (EDIT, SELECT or NEW) that isActionSelect reads back.
 */
package com.brivazo.wear.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;

public class StdFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any exception, for example from a null activity or view, is swallowed, so keyboard
        // hiding never interrupts the lifecycle.
        try{
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        catch(Exception e){
        }
    }

    @Override
    public void onStop(){
        super.onStop();


        try{
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        catch(Exception e){
        }
    }

    public MobileApplicationContext getApplication(){
        return (MobileApplicationContext)getActivity().getApplication();
    }

    /**
     * The caller becomes the target, so popFragment(resultCode, data) on the opened fragment
     * delivers its result back here with the same code.
     */
    public void openFragmentForResult(Fragment fragment, int code){
        fragment.setTargetFragment(this, code);
        pushFragment(fragment);
    }

    /**
     * Works like openFragmentForResult, but also marks the fragment as a selection screen through
     * a SELECT bundle holding the request code.
     */
    public void openFragmentForSelect(Fragment fragment, int code){
        fragment.setArguments(createSelectAction(code));
        fragment.setTargetFragment(this, code);
        pushFragment(fragment);
    }

    public void pushFragment(Fragment fragment){
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.animator.slide_in, R.animator.slide_out,
                R.animator.slide_in, R.animator.slide_out
                );
        // The fragment is added on top rather than replacing, so the previous one stays beneath
        // it; the back-stack entry is named after the fragment's tag.
        transaction.add(R.id.content_frame, fragment).addToBackStack(fragment.getTag());
        transaction.commit();
    }

    public void pushFragment(Fragment fragment, FragmentManager manager){
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(
                R.animator.slide_in, R.animator.slide_out,
                R.animator.slide_in, R.animator.slide_out);
        transaction.add(R.id.content_frame, fragment).addToBackStack(fragment.getTag());
        transaction.commit();
    }

    public void popFragment(){
        getFragmentManager().popBackStack();
    }

    public void popFragment(FragmentManager manager){
        manager.popBackStack();
    }

    /**
     * Pops immediately, then calls onActivityResult on the target directly with the stored request
     * code. It needs a target set by one of the open methods.
     */
    public void popFragment(int resultCode, Intent data){
        getFragmentManager().popBackStackImmediate();
        Fragment targetFragment = getTargetFragment();
        targetFragment.onActivityResult(getTargetRequestCode(), resultCode, data);
    }

    /**
     * The first argument is passed on as the result code; the chosen id travels in the intent
     * under SELECTED.
     */
    public void popFragmentWithSelectResult(int selectedId, long id){
        Intent result = new Intent();
        result.putExtra("SELECTED", id);
        popFragment(selectedId, result);
    }

    //********************************************************

    protected Bundle createEditAction(long id){
        Bundle bundle = new Bundle();
        bundle.putString("ACTION", "EDIT");
        bundle.putLong("ID", id);
        return bundle;
    }

    protected Bundle createSelectAction(int requestCode){
        Bundle bundle = new Bundle();
        bundle.putString("ACTION", "SELECT");
        bundle.putInt("REQUEST_CODE", requestCode);
        return bundle;
    }

    protected Bundle createNewAction(){
        Bundle bundle = new Bundle();
        bundle.putString("ACTION", "NEW");
        return bundle;
    }

    protected boolean isActionSelect(){
        Bundle bundle = this.getArguments();
        // False when there are no arguments or ACTION is missing, since it defaults to empty; the
        // comparison ignores case.
        return ((bundle != null)&&
                (bundle.getString("ACTION", "").equalsIgnoreCase("SELECT")));
    }

    //******************************************************** Events

    public boolean Enregistrer(){ return true;}

    public void onReactivate(){
    }

    /**
     * Returns true, so closing is allowed unless a subclass overrides it.
     */
    public boolean onCloseRequest(){
        return true;
    }
}
