package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account details parsed from server JSON; a ResultCode of 1 marks success.
 */
public class AccountInfo {

    public static final String ICON = "Icon";
    public static final String PLATFORM_NAME = "OAuthPlatform";
    public static final String NICK_NAME = "NickName";
    private static final String TAG = "AccountInfo";

    /** UID. */
    private String mUID;

    /** Head icon. */
    private String mProfileImageUrl;

    /** nick name. */
    private String mNickName;

    /** Login type. */
    private String mAccounTypeID;

    /** Account type name. */
    private String mAccountTypeName;

    /** Login expire time. */
    private long mExpireTime;

    /**
     * Get UID.
     * 
     * @return UID.
     */
    public String getUID() {
        return mUID;
    }

    /**
     * Set UID.
     * 
     * @param UID the UID.
     */
    public void setUID(final String UID) {
        mUID = UID;
    }

    /**
     * Get account head icon URL.
     * 
     * @return account head icon URL.
     */
    public String getProfileImageUrl() {
        return mProfileImageUrl;
    }

    /**
     * Set account head icon URL.
     * 
     * @param profileImageUrl account head icon URL.
     */
    public void setProfileImageUrl(final String profileImageUrl) {
        mProfileImageUrl = profileImageUrl;
    }

    /**
     * Get nick name.
     * 
     * @return nick name.
     */
    public String getNickName() {
        return mNickName;
    }

    /**
     * Set nick name.
     * 
     * @param nickName nick name.
     */
    public void setNickName(final String nickName) {
        mNickName = nickName;
    }

    /**
     * Get account type ID.
     * 
     * @return account type ID.
     */
    public String getAccounTypeID() {
        return mAccounTypeID;
    }

    /**
     * Set account type.
     * 
     * @param accounTypeID Account type .
     */
    public void setAccountType(final String accounTypeID) {
        mAccounTypeID = accounTypeID;
    }

    /**
     * Get the name of the account.
     * 
     * @return the name of the account.
     */
    public String getAccountTypeName() {
        return mAccountTypeName;
    }

    /**
     * Set the name of the account.
     * 
     * @param accountTypeName the name of the account.
     */
    public void setAccountTypeName(final String accountTypeName) {
        mAccountTypeName = accountTypeName;
    }

    /**
     * Get account expired time.
     * 
     * @return account expired time.
     */
    public long getExpireTime() {
        return mExpireTime;
    }

    /**
     * Set account expired time.
     * 
     * @param expireTime account expired time.
     */
    public void setExpireTime(final long expireTime) {
        mExpireTime = expireTime;

    }

    /**
     * Generate account information form json string.
     * 
     * @param accounInfo account information json string.
     * @return the account information, or null if the result code is not OK or parsing fails.
     */
    public static AccountInfo getAccountInfo(final String accounInfo) {
        // The whole response, account details included, goes to the debug log.
        Logger.d(accounInfo);
        AccountInfo accountInfo = null;
        try {
            JSONObject deviceInfo = new JSONObject(accounInfo);
            int resultCode = deviceInfo.getInt("ResultCode");
            // Any other result code returns null, the same as a parse failure.
            if (resultCode == 1) {
                accountInfo = new AccountInfo();
                // getString throws if a key is missing, so a partial response gives null rather
                // than a half-filled object.
                accountInfo.setAccountTypeName(deviceInfo.getString(AccountInfo.PLATFORM_NAME));
                accountInfo.setNickName(deviceInfo.getString(AccountInfo.NICK_NAME));
                // UID, account type ID and expire time are not set here and stay at their
                // defaults.
                accountInfo.setProfileImageUrl(deviceInfo.getString(AccountInfo.ICON));
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getAccountInfoMap", e);
            accountInfo = null;
        }
        return accountInfo;
    }

    /**
     * Generate account information list form json string.
     * 
     * @param accountInfo account information json string.
     * @param accountTypeid account type.
     * @return Capable account list type mapping list.
     */
    public static List<AccountInfo> getAccountInfoList(final String accountInfo,
            final String accountTypeid) {
        Logger.d(accountInfo);
        // A non-success code yields an empty list; only a JSON error yields null.
        List<AccountInfo> accountList = new ArrayList<AccountInfo>();
        try {
            JSONObject deviceInfo = new JSONObject(accountInfo);
            int resultCode = deviceInfo.getInt("ResultCode");
            if (resultCode == 1) {
                AccountInfo account = new AccountInfo();
                account.setAccountTypeName(deviceInfo.getString(AccountInfo.PLATFORM_NAME));
                // The type ID comes from the caller, not from the JSON.
                account.setAccountType(accountTypeid);
                account.setNickName(deviceInfo.getString(AccountInfo.NICK_NAME));
                account.setProfileImageUrl(deviceInfo.getString(AccountInfo.ICON));
                // The response holds one account, so the list never has more than one entry.
                accountList.add(account);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getBannerListMap", e);
            accountList = null;
        }
        return accountList;
    }

    /**
     * Generate account information list form json string.
     * 
     * @param accountInfo account information json string.
     * @return Capable account list type mapping list.
     */
    public static List<Map<String, String>> getAccountInfoListMap(final String accountInfo) {
        Logger.d(accountInfo);
        // Same contract as getAccountInfoList: empty on a non-success code, null on a JSON error.
        List<Map<String, String>> accountListMap = new ArrayList<Map<String, String>>();
        try {
            JSONObject deviceInfo = new JSONObject(accountInfo);
            int resultCode = deviceInfo.getInt("ResultCode");
            if (resultCode == 1) {
                // Keys are the JSON field names, so callers read values with the public constants.
                Map<String, String> dataMap = new HashMap<String, String>();
                dataMap.put(AccountInfo.PLATFORM_NAME,
                        deviceInfo.getString(AccountInfo.PLATFORM_NAME));
                dataMap.put(AccountInfo.NICK_NAME, deviceInfo.getString(AccountInfo.NICK_NAME));
                dataMap.put(AccountInfo.ICON, deviceInfo.getString(AccountInfo.ICON));
                accountListMap.add(dataMap);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getBannerListMap", e);
            accountListMap = null;
        }
        return accountListMap;
    }

}
