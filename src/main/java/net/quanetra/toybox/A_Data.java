/*
 * Stores and reads single int, boolean, float and String values, plus lists of strings, in the
 * app's private SharedPreferences file "net.quanetra.toybox". Every method opens that file afresh
 * by name, so all callers share one store and are told apart only by the key they pass. Loads
 * without a default fall back to 0, false, 0 or the empty string when the key is absent. A list is
 * flattened into one size entry plus one string entry per index, so save_arraylist and
 * load_arraylist must be given the same key.
 */
package net.quanetra.toybox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * All members are static and no instance state is kept; the preferences file itself is the only
 * shared state.
 */
public class A_Data {

    //保存したい値と保存したい時間に使うキーを設定
    public static void saveIntData( Context context, String key, int val) {
        SharedPreferences setdata = context.getSharedPreferences("net.quanetra.toybox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = setdata.edit();

        editor.putInt( key, val );
        // apply updates the in-memory copy at once and writes to disk in the background, so a load
        // made right after already sees the new value.
        editor.apply();
    }
    public static void saveBooleanData( Context context, String key, boolean val ) {
        SharedPreferences setdata = context.getSharedPreferences( "net.quanetra.toybox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = setdata.edit();

        editor.putBoolean( key, val );
        editor.apply();
    }

    public static int loadIntData( Context context,String key ) {
        SharedPreferences data = context.getSharedPreferences( "net.quanetra.toybox", Activity.MODE_PRIVATE);
        return data.getInt(key, 0);
    }

    public static boolean loadBooleanData( Context context,String key ) {
        SharedPreferences data = context.getSharedPreferences("net.quanetra.toybox", Activity.MODE_PRIVATE);
        return data.getBoolean(key, false);
    }
    public static boolean loadBooleanData( Context context,String key, boolean default_value ) {
        SharedPreferences data = context.getSharedPreferences("net.quanetra.toybox", Activity.MODE_PRIVATE);
        return data.getBoolean(key, default_value);
    }

    public static int loadIntData( Context context,String key, int default_value ) {
        SharedPreferences data = context.getSharedPreferences( "net.quanetra.toybox", Activity.MODE_PRIVATE);
        return data.getInt(key, default_value);
    }

    public static void saveFloatData( Context context,String key, float val) {
        SharedPreferences setdata = context.getSharedPreferences("net.quanetra.toybox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = setdata.edit();

        editor.putFloat( key, val );
        editor.apply();
    }

    public static float loadFloatData( Context context, String key ) {
        SharedPreferences data = context.getSharedPreferences("net.quanetra.toybox", Activity.MODE_PRIVATE);
        return data.getFloat(key, 0);
    }

    public static void saveStringData(Context context, String key, String val) {
        SharedPreferences setdata = context.getSharedPreferences("net.quanetra.toybox", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = setdata.edit();

        editor.putString( key, val );
        // Unlike the other savers this uses commit, which writes to disk before returning; its
        // success result is ignored. Passing null for val removes the key, so later loads return
        // their default.
        editor.commit();
    }

    public static String loadStringData( Context context, String key ) {
        SharedPreferences data = context.getSharedPreferences( "net.quanetra.toybox", Activity.MODE_PRIVATE);
        return data.getString(key, "");
    }

    public static String loadStringData( Context context, String key, String default_value ) {
        SharedPreferences data = context.getSharedPreferences("net.quanetra.toybox", Activity.MODE_PRIVATE);
        return data.getString(key, default_value);
    }

    //保存したい配列と保存したい時間に使うキーを設定
    public static void save_arraylist(Context context, ArrayList<String> list, String key) {
        //SharedPreferences の準備
        SharedPreferences prefs = context.getSharedPreferences("net.quanetra.toybox", context.MODE_PRIVATE);
        // With key "list" and two items this writes "sizeofdata_list"=2, "list0" and "list1".
        // Saving a shorter list later leaves the old higher-index entries stored, but they are not
        // read back because loading stops at the stored size.
        SharedPreferences.Editor editor = prefs.edit();

        //配列のサイズを保存
        editor.putInt("sizeofdata_" + key, list.size());
        //配列の中身を一つずつ保存
        for(int i=0; i < list.size(); i++){
            editor.putString(key + i, list.get(i));
        }
        //データを保存
        editor.apply();
    }

    public static ArrayList<String> load_arraylist(Context context, String key) {
        //SharedPreferences の準備
        SharedPreferences prefs = context.getSharedPreferences("net.quanetra.toybox", context.MODE_PRIVATE);
        //配列の個数を取得
        int size = prefs.getInt("sizeofdata_" + key, -1);
        //結果を返す配列
        ArrayList<String> list = new ArrayList<String>();
        // Both a list never saved (size -1) and a saved empty list (size 0) return null rather
        // than an empty list, so callers must check for null.
        if(size < 1) {
            return null;
        }else{
            //結果の配列に書き込み
            for(int i=0; i < size; i++){
                // An index entry that is missing despite the stored size reads as the empty
                // string.
                list.add(prefs.getString(key + i, ""));
            }
        }
        //結果を返す
        return list;
    }

}
