/*
 * Lets the user browse external storage folder by folder and pick one file. On confirm it returns
 * that file's absolute path through ChoisirFichierDialogListener.onFichierChoisi; on cancel it
 * reports eAnnuler through onFinishEditDialog. loadFileList rebuilds the list for the current
 * path: it filters entries by the optional "FILE_FILTER" argument, sorts them, puts folders before
 * files and, below the start folder, a ".." row first. Item clicks descend into a folder by
 * pushing its name on folderStack, go up by popping it, or toggle the selection that enables
 * confirm. path, folderStack, firstLvl and fileList are shared by these steps and must change
 * together.
 */
package com.brivazo.wear.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.utils.AdaptaterFichier;
import com.brivazo.wear.utils.FileInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class FileExplore extends DialogFragment {

	/**
	 * Holds the entries exactly as displayed, so a click position indexes it directly.
	 */
	private FileInfo fileList[];
	
	ListView lvFichiers;
	
	ImageButton cmdValider;
	ImageButton cmdAnnuler;
	
	/**
	 * Name of the last clicked entry relative to path; confirm joins the two with "/".
	 */
	private String chosenFile;
	private static final String TAG = "F_PATH";
	
 	/**
 	 * Names of the folders entered below the start folder, innermost last; on ".." the popped name
 	 * is the suffix cut from path.
 	 */
 	ArrayList<String> folderStack =new ArrayList<String>();
	
	AdaptaterFichier adapter;
	
	int width=320;
	int height=420;
	
	/**
	 * True at the start folder, where no ".." row is shown; it becomes false on entering a folder
	 * and true again once folderStack empties.
	 */
	private Boolean firstLvl = true;
	
	private View selectedView;

	ChoisirFichierDialogListener onDialogResultListener;
	
	/**
	 * Browsing starts at the external storage root.
	 */
	private File path = new File(Environment.getExternalStorageDirectory() + "");
	
	public enum eChoix{
		eAnnuler,
		eFichier
	}
	
   private Handler mHandler = new Handler();
    
    private MobileApplicationContext mCtxt(){
  		return MobileApplicationContext.getInstance();
  	}
	
    public interface ChoisirFichierDialogListener{
    	void onFinishEditDialog(eChoix choix);
    	void onFichierChoisi(String fichier);
    }
    
    public void setOnDialogResultListener(ChoisirFichierDialogListener onDialogResultListener) {
        this.onDialogResultListener = onDialogResultListener;
    }

	@Override
    public View onCreateView( final LayoutInflater inflater, 
           final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.file_explorer, container);
		
		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.Restaurer));
		
    	lvFichiers = (ListView) view.findViewById(R.id.lvFichiers);
		lvFichiers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
    	cmdValider = (ImageButton) view.findViewById(R.id.cmdValider);
		cmdValider.setOnClickListener(OneTimeClickEventFilter.with(v -> {
			// Both buttons call the listener without a null check, so it must be set before the
			// dialog is shown.
			onDialogResultListener.onFichierChoisi(path.getAbsolutePath() + "/" + chosenFile);
			dismiss();
		}));
		
		cmdAnnuler = (ImageButton) view.findViewById(R.id.cmdAnnuler);
		cmdAnnuler.setOnClickListener(OneTimeClickEventFilter.with(v -> {
			onDialogResultListener.onFinishEditDialog(eChoix.eAnnuler);
			dismiss();
		}));
		
 		// Confirm only becomes usable once a file row is selected.
 		cmdValider.setEnabled(false);
        
        //Titre de la boite de dialogue
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setSizeWindow();
        
		loadFileList();
		Log.d(TAG,path.getAbsolutePath());
		
	return view;
        
	}

	@Override
	public void onResume() {
        setSizeWindow();
        super.onResume();
	}
	
	private void setSizeWindow(){
 		  Display display = getActivity().getWindowManager().getDefaultDisplay(); 
 		  DisplayMetrics outMetrics = new DisplayMetrics();
 		  display.getMetrics(outMetrics);

 		  getDialog().getWindow().setLayout((int)(width*outMetrics.density), (int)((height)*outMetrics.density));
  	}
	
	 private void loadFileList() {
		 
		 
		 cmdValider.setEnabled(false);
		 
		 
	      try{
	         // Creates the folder if it is absent; a SecurityException is only logged and listing
	         // goes on.
	         path.mkdirs();
	      }
          catch(SecurityException e) {
	         Log.e(TAG, "unable to write on the sd card ");
	      }
          
          // A reload replaces every row, so the previously highlighted view no longer matches any
          // entry.
          selectedView = null;
	      
	      if(path.exists()) {
	    	 
	         // When FILE_FILTER holds ";"-separated items such as ".mp3;.wav", a visible file is
	         // kept if its upper-cased name contains any item, so "song.mp3" passes. Visible
	         // folders always pass so they stay browsable, and hidden entries are dropped in every
	         // case.
	         FilenameFilter filter = (dir, filename) -> {
			 /**
			 * Filtre les fichiers selon les extensions de FILE_FILTER (séparées par ";")
			 */

			 File sel = new File(dir, filename);

			 Bundle extras = getArguments();

			 if (extras != null)
			 {
				if (getArguments().getString("FILE_FILTER","") != ""){
					String filterList[] = getArguments().getString("FILE_FILTER", "").split(";");

					if (!sel.isHidden()){
						for (int tour = 0; tour < filterList.length;tour++){
							String filtre = filterList[tour];
	
							if ((sel.isFile() && (sel.getName().toUpperCase().contains(filtre.toUpperCase()))) || sel.isDirectory()){
								return true;
							}
						}
						return false;
					}
				}
	            return (sel.isFile() || sel.isDirectory()) && !sel.isHidden();
	         }else{
	            return (sel.isFile() || sel.isDirectory()) && !sel.isHidden();
			 }
		};
	            
	         // list file in this directory with the defined filter
	        String[] fList = path.list(filter);
	        // list returns null when the folder cannot be read; an empty array keeps the steps
	        // below uniform.
	        if (fList == null) {
	           fList = new String[0];
	        }

	        // Upper-casing both names makes the sort case-insensitive, so "b.txt" comes before
	        // "C.txt".
	        Arrays.sort(fList, (f1,f2) -> f1.toUpperCase().compareTo(f2.toUpperCase()));
	        
	        fileList =  new FileInfo[fList.length];
	        
	        for( int i = 0; i < fList.length; i++){
	           fileList[i] = new FileInfo(fList[i], R.drawable.file);
	            
	           // Convert into file path
	           File sel = new File(path, fList[i]);
	            
	           if(sel.isDirectory()){
	              fileList[i].icon = R.drawable.folder;
			      fileList[i].type = FileInfo.typeFichier.folder;

			      Log.d("DIRECTORY", fileList[i].file);
	           }else{
			      Log.d("FILE", fileList[i].file);

				  fileList[i].type = FileInfo.typeFichier.file;
	           }
	        }

	        // Builds the display array with one extra slot when a ".." row goes at index 0, then
	        // all folders in sorted order, then all files. Example: below the start folder, with
	        // entries a (file) and B (folder), the rows are "..", B, a.
	        FileInfo[] listDraw;
	        int ind = 0;

			if (!firstLvl){
				listDraw = new FileInfo[fileList.length + 1];
				ind = 1;
		    }else{
				listDraw = new FileInfo[fileList.length];
			}

	       for( int i = 0; i < fileList.length; i++){
				if (fileList[i].type == FileInfo.typeFichier.folder)
				{
					listDraw[ind] = fileList[i];
					ind = ind + 1;
				}
	       }

	       for( int i = 0; i < fileList.length; i++){
				if (fileList[i].type == FileInfo.typeFichier.file)
				{
					listDraw[ind] = fileList[i];
					ind = ind + 1;
				}
	       }

	       if (!firstLvl){
			   listDraw[0] = new FileInfo("..", R.drawable.back);
			   listDraw[0].type = FileInfo.typeFichier.up;
		   }
			
			fileList = listDraw;

	      }else{
	         Log.e(TAG, "path does not exist");
	      }
				
		// A new adapter is built on every load over the current fileList.
		adapter = new AdaptaterFichier(mCtxt(),R.layout.view_drawer_item_large, fileList);
		
		lvFichiers.setAdapter(adapter);
	    
		lvFichiers.setOnItemClickListener((parent, view, position, id) -> {
	    
	        //Listener des éléments de la liste des fichiers
	
			chosenFile = fileList[position].file;

	       File sel = new File(path + "/" + chosenFile);
	       
	       // Any folder except the ".." row is entered: its name is pushed, path moves into it and
	       // the list reloads.
	       if(sel.isDirectory() && fileList[position].type != FileInfo.typeFichier.up){

			  firstLvl = false;

			  //Ajoute le chemin actif dans la pile
 			  folderStack.add(chosenFile);

	          fileList = null;
	          
	          path = new File( "" + sel);

			  cmdValider.setEnabled(false);

	          loadFileList();

	          Log.d(TAG,path.getAbsolutePath());
	       }
	        
	       // Retour au dossier parent
	       else if(fileList[position].type == FileInfo.typeFichier.up){

			  // Going up pops the last folder name and cuts path at its last occurrence. For
			  // example, /storage/Music with s = Music gives /storage/, which File normalizes to
			  // /storage.
			  String s = folderStack.remove(folderStack.size() - 1);

	          path = new File(path.toString().substring(0, path.toString().lastIndexOf(s)));

	          fileList = null;

	          if (folderStack.isEmpty()){
	        	  firstLvl = true;
	          }
	  
	          loadFileList();

			  Log.d(TAG,path.getAbsolutePath());
			
	       }else{
	          Log.d(TAG,path.getAbsolutePath());
	              
	          // Clicking a file toggles it. A new file becomes the only highlighted row and
	          // enables confirm; clicking the same row again clears the highlight and disables
	          // confirm.
	          if (selectedView != null){
	        	   selectedView.setBackgroundResource(R.drawable.layout_normal);
	          }
	          	              
	          if (view != selectedView){
	        	  
	        	  view.setBackgroundResource(R.drawable.list_view_selector_shape_press);
	        	  view.setSelected(true);
	        	  
	        	  selectedView = view;
	        	  
	      		  cmdValider.setEnabled(true);
	        	  
	          }else{
	        	  
	        	  view.setBackgroundResource(R.drawable.layout_normal);
	        	  view.setSelected(false);
	        	  
	        	  selectedView = null;
	      		  cmdValider.setEnabled(false);
	        	  
	          }
	       }
		});
	 }
}
