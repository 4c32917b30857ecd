/*
 * Binds rows of puzzle data from a cursor into list items that show the number and name, the
 * question text, a like heart, a bookmark or seen marker, and the puzzle's type tag. newView
 * inflates the row layout and keeps its child views in a holder attached as the view tag, and
 * bindView fills that holder for each row. Tapping the heart flips is_liked for that row through
 * ContentProviderPuzzles. Tags found in rows are collected into a comma-separated list stored by
 * SharedPrefMan, which the adapter mirrors in tagsString and tagsArrayList.
 */
package com.obvero.logicalpuzzle.Methods.Adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvero.logicalpuzzle.Methods.CommonMethods;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;
import com.obvero.logicalpuzzle.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class PuzzleAdapter extends CursorAdapter {
    private Resources res;
    private LayoutInflater mInflater;
    private Context mContext;
    private Long totalUsers;
    private String sender_id;
    private Random random;
    private SharedPrefMan sharedPrefMan;
    Typeface face_thin,face_medium,face_heading;
    /**
     * A copy of the stored tag list, reloaded by getTagList whenever a new tag is saved.
     */
    String tagsString;
    ArrayList<String> tagsArrayList;

    @SuppressWarnings("deprecation")
    public PuzzleAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        res = mContext.getResources();
        random=new Random();
        sharedPrefMan = new SharedPrefMan(mContext);

        // Typefaces are loaded once per adapter, not on every bind.
        face_thin = Typeface.createFromAsset(context.getAssets(),"fonts/RR.ttf");
        face_medium = Typeface.createFromAsset(context.getAssets(),"fonts/RM.ttf");
        face_heading = Typeface.createFromAsset(context.getAssets(),"fonts/LTR.otf");

        getTagList();

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        ViewHolder_Puzzle vh = new ViewHolder_Puzzle();
        View v=mInflater.inflate(R.layout.list_puzzles, null);

        vh.name=(TextView)v.findViewById(R.id.name);
        vh.puzzle=(TextView)v.findViewById(R.id.puzzle);
        vh.isLiked = (ImageView) v.findViewById(R.id.is_liked);
        vh.isBookSeen = (ImageView) v.findViewById(R.id.is_seen);
        vh.timer = (TextView) v.findViewById(R.id.timer);
        vh.tagsParent = (LinearLayout) v.findViewById(R.id.tags_parent);

        v.setTag(vh);
        return v;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {

        final ViewHolder_Puzzle vh = (ViewHolder_Puzzle) view.getTag();
        int puzzleID = cursor.getInt(cursor.getColumnIndex("_id"));
        // The row id doubles as the visible number, e.g. id 4 with name Bridge gives "4.  Bridge".
        String name = cursor.getString(cursor.getColumnIndex("_id"))+".  "+cursor.getString(cursor.getColumnIndex("name"));
        vh.name.setText(CommonMethods.getFormattedString(name));

        vh.puzzle.setText(CommonMethods.getFormattedString(cursor.getString(cursor.getColumnIndex("question"))));


        int length = mContext.getResources().getStringArray(R.array.color_list).length;
        random.nextInt(length);



        if(cursor.getInt(cursor.getColumnIndex("is_liked"))==0){
            Glide.with(mContext).load(R.drawable.ic_heart_outline).into(vh.isLiked);
        }
        else {
            Glide.with(mContext).load(R.drawable.heart_pink).into(vh.isLiked);
        }
        // The bookmark check comes first, so a bookmarked puzzle shows the bookmark even if seen;
        // only otherwise does is_seen equal to 1 pick the seen icon.
        if(sharedPrefMan.getBookmark() == puzzleID){
            Glide.with(mContext).load(R.drawable.bookmark_red).into(vh.isBookSeen);
        }
        else if(cursor.getInt(cursor.getColumnIndex("is_seen"))==1){
            Glide.with(mContext).load(R.drawable.seen).into(vh.isBookSeen);
        }
        else {
            vh.isBookSeen.setImageResource(R.drawable.circle_dot);
        }

        // Row views are recycled, so the tag container is cleared before this row's tag is added.
        vh.tagsParent.removeAllViews();
        // puzzle_type may hold several comma-separated tags; each is checked against the stored
        // list string with contains, which matches substrings, so a tag already found inside a
        // longer stored tag is not saved again.
        String tags[] = cursor.getString(cursor.getColumnIndex("puzzle_type")).split(",");
        for(int t=0; t<tags.length; t++){

            if(!tagsString.contains(tags[t])){
                sharedPrefMan.setTagList(tags[t]);
                // Reloading after each save keeps tagsString current, so a tag repeated later in
                // the same row is stored only once.
                getTagList();
            }
        }

        View v = mInflater.inflate(R.layout.tags_list_puzzle, vh.tagsParent, false);
        TextView t = (TextView) v.findViewById(R.id.tag);
        // The whole puzzle_type text, commas included, is shown as a single tag label.
        t.setText(cursor.getString(cursor.getColumnIndex("puzzle_type")));
        t.setTypeface(face_thin);
        vh.tagsParent.addView(t);

        // The tag holds the current like state and row id as "state,id", e.g. "0,12", because the
        // cursor will have moved on by the time the listener runs.
        vh.isLiked.setTag(vh.isLiked.getId(), cursor.getInt(cursor.getColumnIndex("is_liked"))+","+cursor.getInt(cursor.getColumnIndex("_id")));
        vh.isLiked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data[] = ((String) v.getTag(v.getId())).split(",");

                // (state + 1) % 2 toggles between 0 and 1: "0,12" writes is_liked=1 to puzzles/12,
                // and "1,12" writes 0.
                int val=(Integer.parseInt(data[0])+1)%2;
                ContentValues values = new ContentValues();
                values.put("is_liked", val);

                Uri u = ContentProviderPuzzles.ALL_PUZZLE_URI.buildUpon().appendPath(data[1]).build();
                mContext.getContentResolver().update(u, values, null, null);

                notifyDataSetChanged();
            }
        });



        vh.name.setTypeface(face_heading);
        vh.puzzle.setTypeface(face_thin);

    }

    /**
     * An empty stored string gives an empty list, because splitting it would yield one empty
     * element.
     */
    private void getTagList(){
        tagsString = sharedPrefMan.getTagList();
        if(tagsString.length()>0)
            tagsArrayList = new ArrayList<String>(Arrays.asList(tagsString.split(",")));
        else
            tagsArrayList = new ArrayList<String>();
    }


    private static class ViewHolder_Puzzle {
        TextView name;
        TextView puzzle;
        ImageView isLiked, isBookSeen;
        TextView timer;
        LinearLayout tagsParent;

    }
}
