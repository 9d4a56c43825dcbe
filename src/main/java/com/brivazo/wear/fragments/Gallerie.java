/*
 * Shows a full-screen dialog where the user browses the external storage tree, or the MediaStore
 * image list, in a grid and picks one file. The pick is reported to an optional listener and to
 * the target fragment. onCreateView builds an ImageAdapter from LoadPicturesFrom (a directory
 * listing with folders first and an optional ".." entry) or from LoadPictures (MediaStore paths),
 * and each navigation replaces imageAdapter and sets it on the grid again. The chosen entry is
 * kept in myImage and mirrored by its selectionne flag, and cmdValider is enabled only while a
 * selection exists. The arguments TITLE, USE_GALERIE and FILE_FILTER set the title, the visibility
 * of the source radio group and the listing filter.
 */
package com.brivazo.wear.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivazo.common.utils.OneTimeClickEventFilter;
import com.brivazo.demo.R;
import com.brivazo.wear.MobileApplicationContext;
import com.brivazo.wear.utils.FileInfo;
import com.brivazo.wear.utils.FileInfo.typeFichier;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Gallerie extends DialogFragment {
    /**
     * Optional callback, checked for null before each use by both buttons.
     */
    GallerieDialogListener onGallerieDialogListener;
    /**
     * Currently selected entry of the grid, or null when nothing is selected; cleared on folder
     * navigation and whenever rbFichier changes state.
     */
    FileInfo myImage = null;

    RadioButton rbInterne;
    RadioButton rbSDCard;

    ImageAdapter imageAdapter;

    ImageButton cmdValider;
    ImageButton cmdAnnuler;

    /**
     * onChooseFile receives the adapter path joined to the entry name with "/", and onCancel is
     * raised by the cancel button.
     */
    public interface GallerieDialogListener {
        void onChooseFile(String sFile);
        void onCancel();
    }

    /**
     * The listener is called alongside, not instead of, the onActivityResult sent to the target
     * fragment.
     */
    public void setOnDialogResultListener(GallerieDialogListener listener) {
        this.onGallerieDialogListener= listener;
    }

    private String getStartedDirectory() {
        if(rbInterne.isChecked()){
            return  "" + Environment.getExternalStorageDirectory();
        }else if(rbSDCard.isChecked()){
            return   "" + Environment.getExternalStorageDirectory();
        }
        return null;
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view= inflater.inflate(R.layout.gallerie, container, false);


        final Handler h= new Handler();

        final GridView gridview = (GridView) view.findViewById(R.id.gridview);
        // The initial grid lists the storage root with racine true, so it has no ".." entry.
        imageAdapter= new ImageAdapter(MobileApplicationContext.getInstance(), LoadPicturesFrom(new File("" + Environment.getExternalStorageDirectory()),true),
                "" + Environment.getExternalStorageDirectory());

        gridview.setAdapter(imageAdapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // Entry names are relative to imageAdapter.path, so the full path is the adapter
                // path, "/" and the name.
                String filetext= imageAdapter.listOfAllImages.get(position).file;
                File file= new File("" +imageAdapter.path + "/" + filetext);

                // ".." goes to the parent by cutting the path at its last "/", e.g.
                // "/storage/emulated/0/DCIM/Camera" becomes "/storage/emulated/0/DCIM".
                if(filetext.equalsIgnoreCase("..")){
                    myImage = null;
                    cmdValider.setEnabled(false);
                    File f= new File(imageAdapter.path.substring(0,imageAdapter.path.toString().lastIndexOf("/")));
                    File def= new File("" + Environment.getExternalStorageDirectory());

                    // When the parent is the storage root it is loaded with racine true, so no
                    // ".." entry appears and browsing cannot climb above the root.
                    if (def.getAbsolutePath().equals(f.getAbsolutePath())) {
                        imageAdapter= new ImageAdapter(MobileApplicationContext.getInstance(), LoadPicturesFrom(f,true),
                           f.getAbsolutePath());
                        gridview.setAdapter(imageAdapter);
                    } else {

                        imageAdapter= new ImageAdapter(MobileApplicationContext.getInstance(), LoadPicturesFrom(f,false),
                                f.getAbsolutePath());
                        gridview.setAdapter(imageAdapter);
                    }
                }else if (file.isDirectory()) {
                    myImage = null;
                    cmdValider.setEnabled(false);
                    imageAdapter= new ImageAdapter(MobileApplicationContext.getInstance(), LoadPicturesFrom(file,false),
                            file.getAbsolutePath());
                    gridview.setAdapter(imageAdapter);
                } else {
                    // Keeps the selection single: the previous entry is unmarked unless the same
                    // entry was clicked again, in which case the toggle below unmarks it.
                    if(myImage!=null){
                        if(!myImage.equals(imageAdapter.listOfAllImages.get(position))) {
                            myImage.selectionne = false;
                        }
                    }
                    myImage= imageAdapter.listOfAllImages.get(position);
                    // Toggling means a second click on the selected picture leaves selectionne
                    // false, so myImage is cleared and validation is disabled again.
                    myImage.selectionne=!myImage.selectionne;

                    if(!myImage.selectionne) {
                        myImage = null;
                        cmdValider.setEnabled(false);
                    }else{
                        cmdValider.setEnabled(true);
                    }
                    // Forces getView to repaint every cell so the highlight backgrounds follow the
                    // flags.
                    imageAdapter.notifyDataSetChanged();
                }
            }
        });

        TextView txtTitle= (TextView) view.findViewById(R.id.txtTitle);

        // The title comes from the TITLE argument when present, otherwise from the default string
        // resource.
        if(getArguments() != null){
            if(getArguments().containsKey("TITLE")){
                txtTitle.setText(getArguments().getString("TITLE"));
            }else{
                txtTitle.setText(MobileApplicationContext.getInstance().getString(R.string.ChoisirUneImage));
            }
        }else {
            txtTitle.setText(MobileApplicationContext.getInstance().getString(R.string.ChoisirUneImage));
        }

        // Assigned after the grid listener is installed; that listener reads cmdValider only on
        // clicks, which happen after onCreateView has finished.
        cmdValider= (ImageButton) view.findViewById(R.id.cmdValider);

        cmdValider.setEnabled(false);

        cmdValider.setOnClickListener(OneTimeClickEventFilter.with(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myImage != null) {
                    Intent intent= new Intent();
                    // The result goes to the listener and, as the "fichier" extra of a RESULT_OK
                    // intent, to the target fragment, and then the dialog closes.
                    String file= imageAdapter.path+"/"+myImage.file;
                    intent.putExtra("fichier", file);
                    if(onGallerieDialogListener != null){
                        onGallerieDialogListener.onChooseFile(file);
                    }
                    // getTargetFragment() is dereferenced without a check, so the dialog must be
                    // shown with a target fragment set.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    dismiss();
                }
            }
        }));

        cmdAnnuler= (ImageButton) view.findViewById(R.id.cmdAnnuler);
        cmdAnnuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onGallerieDialogListener != null){
                    onGallerieDialogListener.onCancel();
                }
                // Cancel reports RESULT_CANCELED with no data to the same target fragment, which
                // must therefore be set.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                dismiss();
            }
        });

        RadioButton rbFichier= (RadioButton) view.findViewById(R.id.rbFichier);
        // When checked, the grid shows the file browser at the storage root; when unchecked, it
        // shows the MediaStore list with an empty path, which makes getView treat each entry as an
        // absolute path.
        rbFichier.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                myImage = null;
                cmdValider.setEnabled(false);
                if(isChecked) {
                    imageAdapter = new ImageAdapter(MobileApplicationContext.getInstance(), LoadPicturesFrom(new File("" + Environment.getExternalStorageDirectory()), true),
                            "" + Environment.getExternalStorageDirectory());
                    gridview.setAdapter(imageAdapter);
                }else
                {
                    imageAdapter= new ImageAdapter(MobileApplicationContext.getInstance(), LoadPictures(), "");
                    gridview.setAdapter(imageAdapter);
                }
            }
        });

        RadioButton rbGallerie= (RadioButton) view.findViewById(R.id.rbGallerie);
        // Inverse of the rbFichier listener, but it leaves myImage and cmdValider unchanged.
        rbGallerie.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) {
                    imageAdapter = new ImageAdapter(MobileApplicationContext.getInstance(), LoadPicturesFrom(new File("" + Environment.getExternalStorageDirectory()), true),
                            "" + Environment.getExternalStorageDirectory());
                    gridview.setAdapter(imageAdapter);
                }else
                {
                    imageAdapter= new ImageAdapter(MobileApplicationContext.getInstance(), LoadPictures(), "");
                    gridview.setAdapter(imageAdapter);
                }
            }
        });

        RadioGroup radioGroup= (RadioGroup) view.findViewById(R.id.radioGroupSelect);

        // The source selector is visible only when USE_GALERIE is explicitly true; otherwise only
        // file browsing is offered.
        if(getArguments() != null){
            if(getArguments().containsKey("USE_GALERIE")){
                if(getArguments().getBoolean("USE_GALERIE")){
                    radioGroup.setVisibility(View.VISIBLE);
                }else{
                    radioGroup.setVisibility(View.GONE);
                }
            }else {
                radioGroup.setVisibility(View.GONE);
            }
        }else{
            radioGroup.setVisibility(View.GONE);
        }

        // requestFeature must run before the dialog's content is installed, which is why it sits
        // in onCreateView before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Stretches the dialog window to the full screen in both directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return view;
    }

    /**
     * Queries external MediaStore images for their DATA column (an absolute file path) with no
     * selection or sort order, wrapping each path in a FileInfo with icon 0; the list is empty
     * when no rows match.
     */
    private ArrayList<FileInfo> LoadPictures() {
        ArrayList<FileInfo> imagePaths= new ArrayList<>();

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.Images.ImageColumns.DATA };

        Cursor cursor = MobileApplicationContext.getInstance().getContentResolver().query(uri, projection, null,
                null, null);

        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        while (cursor.moveToNext()) {
            String absolutePathOfImage = cursor.getString(column_index_data);

            imagePaths.add(new FileInfo(absolutePathOfImage, 0));
        }

        cursor.close();

        return imagePaths;
    }

    /**
     * Backs the grid with listOfAllImages; an empty path means the entries are absolute paths
     * (MediaStore mode), otherwise they are names relative to path.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context mContext;

        String path;
        ArrayList<FileInfo> listOfAllImages;

        public ImageAdapter(Context c, ArrayList<FileInfo> listOfAllImages, String path) {
            mContext = c;
            this.listOfAllImages = listOfAllImages;
            this.path= path;
        }

        public int getCount() {
            return listOfAllImages.size();
        }

        /**
         * The click handler reads listOfAllImages by position directly rather than going through
         * getItem or getItemId.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycles cell views, keeping their child views in a ViewHolder stored as the view tag so
         * findViewById runs only once per new cell.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater inflater= LayoutInflater.from(parent.getContext());
                convertView= inflater.inflate(R.layout.item_gallerie, parent, false);
                holder= new ViewHolder();
                holder.txtTitre= (TextView) convertView.findViewById(R.id.txtTitre);
                holder.img= ((ImageView) convertView.findViewById(R.id.img));
                holder.rlSeq= ((LinearLayout) convertView.findViewById(R.id.rlSeq));
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The extension is the text after the last ".", lower-cased, e.g. "IMG_01.JPG" gives
            // "jpg"; a name without a dot yields the whole name, which fails the test.
            String ext= listOfAllImages.get(position).file.substring(listOfAllImages.get(position).file.lastIndexOf(".")+1).toLowerCase();
            if(ext.equals("png") || ext.equals("jpg") || ext.equals("gif") || ext.equals("jpeg")) {
                try {
                    // Image files are decoded from disk and center-cropped to 300x300; any other
                    // entry shows its icon resource, and an exception falls back to the generic
                    // file drawable.
                    Picasso.get().load(new File((path.equals("") ? "" : path+"/") + listOfAllImages.get(position).file)).noFade().resize(300, 300).centerCrop().into(holder.img);
                }catch(Exception e){holder.img.setImageResource(R.drawable.file);}
            }else{
                try {
                    Picasso.get().load(listOfAllImages.get(position).icon).noFade().resize(300, 300).centerCrop().into(holder.img);
                }catch(Exception e){holder.img.setImageResource(R.drawable.file);}
            }

            // Relative mode shows the stored name; absolute mode shows only the part after the
            // last "/".
            if(!path.equals(""))
                holder.txtTitre.setText(listOfAllImages.get(position).file);
            else
                holder.txtTitre.setText(listOfAllImages.get(position).file.substring(listOfAllImages.get(position).file.lastIndexOf("/")+1));

            // Selected entries get the iconThin background, and the others are reset to
            // transparent because the cell views are recycled.
            if(listOfAllImages.get(position).selectionne) {
                holder.rlSeq.setBackgroundColor(ContextCompat.getColor(MobileApplicationContext.getInstance(), R.color.iconThin));
            }else{
                holder.rlSeq.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }
    }

    /**
     * Cached child views of one grid cell, attached to the cell as its tag.
     */
    class ViewHolder{
        TextView txtTitre;
        ImageView img;
        LinearLayout rlSeq;
        int position;
    }

    /**
     * Lists the children of path through the filter below and sorts them case-insensitively, then
     * places folders before files, with ".." at index 0 when racine is false; a path that does not
     * exist yields an empty list.
     */
    private ArrayList<FileInfo> LoadPicturesFrom(File path, boolean racine) {
        ArrayList<FileInfo> imagePaths= new ArrayList<FileInfo>();

        FileInfo fileInfos[];

        if(path.exists()){
            String[] list= path.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {

                    File f= new File(dir, name);

                    // FILE_FILTER holds semicolon-separated strings matched as case-insensitive
                    // substrings of the name, e.g. "jpg;png" accepts "Photo.JPG" and also
                    // "a.png.bak"; folders always pass, and hidden entries fall through to the
                    // final check, which rejects them.
                    if(getArguments()  !=  null && getArguments().getString("FILE_FILTER", "") != "" && !f.isHidden()) {
                        String[] extensions= getArguments().getString("FILE_FILTER", "").split(";");

                        for (int i= 0; i < extensions.length; i++) {
                            if((f.isFile() && f.getName().toUpperCase().contains(extensions[i].toUpperCase())) || f.isDirectory()) {
                                return true;
                            }
                        }

                        return false;
                    }

                    // With no filter, every non-hidden file or directory is kept.
                    return (f.isFile() || f.isDirectory()) && ! f.isHidden();
                }
            });

            // File.list returns null when the path is not a readable directory; an empty array
            // keeps the steps below valid.
            if (list == null) {
                list = new String[0];
            }

            // Case-insensitive order, so "b.png" and "A.jpg" sort as "A.jpg", "b.png".
            Arrays.sort(list, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.toUpperCase().compareTo(o2.toUpperCase());
                }
            });

            fileInfos= new FileInfo[list.length];



            // Each entry starts with the file icon; directories switch to the folder icon and type
            // folder, and the rest get type file.
            for (int i = 0; i < list.length; i++) {
                fileInfos[i] = new FileInfo(list[i], R.drawable.file);


                File sel = new File(path, list[i]);
                if (sel.isDirectory()) {
                    fileInfos[i].icon= R.drawable.folder;
                    fileInfos[i].type= typeFichier.folder;
                    Log.d("DIRECTORY", fileInfos[i].file);
                } else
                {
                    fileInfos[i].type= typeFichier.file;
                    Log.d("FILE", fileInfos[i].file);
                }
            }


            FileInfo fileInfo[];

            int cpt= 0;

            // Reserves slot 0 for ".." by starting cpt at 1, e.g. 2 folders and 3 files give an
            // array of 6: "..", two folders, then three files.
            if(!racine) {
                fileInfo= new FileInfo[fileInfos.length + 1];
                cpt= 1;
            }else{
                fileInfo= new FileInfo[fileInfos.length];
            }

            // Two passes put folders before files while keeping the alphabetical order within each
            // group.
            for(int i= 0; i < fileInfos.length;i++){
                if(fileInfos[i].type == typeFichier.folder) {
                    fileInfo[cpt++] = fileInfos[i];
                }
            }

            for(int i= 0; i < fileInfos.length;i++){
                if(fileInfos[i].type ==typeFichier.file) {
                    fileInfo[cpt++] = fileInfos[i];
                }
            }

            if(!racine) {
                // The ".." entry gets the back icon and type up, and the click handler recognises
                // it by its name.
                fileInfo[0]= new FileInfo("..", R.drawable.back);
                fileInfo[0].type= typeFichier.up;
            }

            imagePaths.addAll(Arrays.asList(fileInfo));
        }else
        {
            Log.e("Galerie", "path does not exist");
        }

        return imagePaths;
    }
}
