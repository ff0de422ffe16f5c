package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sub category album class for parse sub category album data.
 */
public class SubCategoryAlbum {

    private static final String RESULT_CODE = "ResultCode";

    private static final String TOTALCOUNT = "TotalCount";

    private static final String ROOT_LIST = "AlbumList";

    private static final String ID = "Id";

    private static final String NAME = "Name";

    private static final String ARTIST = "Artist";

    private static final String SMALLICON = "SmallIcon";

    private static final String LARGEICON = "LargeIcon";

    private static final String ISHIRES = "IsHiRes";

    private static final String FORMAT = "Format";

    private static final String BITRATE = "Bitrate";

    private static final String CORPORATION = "Corporation";

    private static final String RELEASETIME = "ReleaseTime";

    private static final String SONGSCOUNT = "SongsCount";

    private int totalCount;

    private List<Album> albumList = new ArrayList<Album>();

    /**
     * Creates a new instance.
     * 
     * @param totalCount total count of album list.
     * @param albumList the album list which contain in sub category album.
     */
    public SubCategoryAlbum(int totalCount, List<Album> albumList) {
        // Delegates to the no-arg constructor so the field initializer runs first; the list copy
        // below then fills the already-created list.
        this();
        this.totalCount = totalCount;
        // A null list leaves the album list empty rather than null, so getAlbumList never returns
        // null.
        if (albumList != null) {
            // Copies the elements, so later changes to the caller's list do not affect this
            // object.
            this.albumList.addAll(albumList);
        }
    }

    /**
     * Creates a new instance.
     */
    public SubCategoryAlbum() {

    }

    /**
     * Get total count.
     * 
     * @return total count in sub category album data.
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Set totalcount.
     * 
     * @param totalCount total count in sub category album data.
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Get album list.
     * 
     * @return album list in sub category album data.
     */
    public List<Album> getAlbumList() {
        // Returns the internal list itself, so callers that modify it change this object's
        // contents.
        return albumList;
    }

    /**
     * Set album list.
     * 
     * @param albumList the current album list.
     */
    public void setAlbumList(List<Album> albumList) {
        // Clears before copying so the call replaces the contents, and keeps the same list
        // instance that earlier getAlbumList callers hold.
        this.albumList.clear();
        if (albumList != null) {
            this.albumList.addAll(albumList);
        }
    }

    /**
     * Generate a SubCategoryAlbum object from a JSON string.
     * 
     * @param jstr The JSON String used to parse
     * @return A SubCategoryAlbum object, null if nothing.
     */
    public static SubCategoryAlbum generateSubCategoryAlbum(String jstr) {

        try {
            JSONObject json = new JSONObject(jstr);
            // Only a ResultCode of 1 produces an object; any other code falls through to return
            // null without reading the rest.
            if (1 == json.getInt(RESULT_CODE)) {
                SubCategoryAlbum subCategoryAlbum = new SubCategoryAlbum();
                List<Album> subCategoryAlbumList = new ArrayList<Album>();
                // TotalCount is taken from the server as given and is not checked against the
                // number of entries in AlbumList.
                subCategoryAlbum.setTotalCount(json.getInt(TOTALCOUNT));
                JSONArray list = json.getJSONArray(ROOT_LIST);
                // getJSONArray throws when the key is missing instead of returning null, so a
                // missing list ends in the catch block and a null return.
                if (list == null) {
                    return null;
                }

                int len = list.length();
                for (int j = 0; j < len; j++) {
                    Album category = new Album();
                    JSONObject value = list.getJSONObject(j);

                    // Every field is required; one missing or mistyped field in any entry throws,
                    // and the whole result becomes null rather than a partial list.
                    category.setId(value.getString(ID));
                    category.setName(value.getString(NAME));
                    category.setArtist(value.getString(ARTIST));
                    category.setSmallIcon(value.getString(SMALLICON));
                    category.setLargeIcon(value.getString(LARGEICON));
                    category.setHiRes(value.getBoolean(ISHIRES));
                    category.setFormat(value.getString(FORMAT));
                    category.setBitrate(value.getString(BITRATE));
                    category.setCorporation(value.getString(CORPORATION));
                    category.setReleaseTime(value.getString(RELEASETIME));
                    category.setSongsCount(value.getInt(SONGSCOUNT));
                    subCategoryAlbumList.add(category);
                }
                // The list is assigned only after every entry parsed, so a returned object never
                // holds half of the albums.
                subCategoryAlbum.setAlbumList(subCategoryAlbumList);
                return subCategoryAlbum;
            }

        } catch (JSONException e) {
            Logger.e("AlbumCategory", "getAlbumCategoryList", e);
        }
        return null;
    }
}
