/*
 * Sends one contact-service request per instance to the HTTPS server as a JSON POST and hands the
 * server's reply to whichever callback the caller has set. The constructor fixes the request code
 * and the body, which is a key/value map, a ready string or a JSONObject. onPreExecute maps the
 * code to an endpoint URL on port 9850, doInBackground serialises the body, posts it and keeps the
 * reply text in responseBody, and onPostExecute dispatches on the same code to a parser that calls
 * the matching callback. Callbacks should be set before execute() so they are in place when
 * onPostExecute reads them on the main thread. The static helpers getContactUserInfo and
 * getFavoriteList turn server contact JSON into ContactsInfo objects and can be called without
 * running a task.
 */
package kr.ne.pridania.ServerHttpManage;

import android.os.AsyncTask;

import androidx.collection.SimpleArrayMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactGroupData;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactsNumInfo;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask that takes no input, publishes no progress and returns the HTTP status as a Long, or 0
 * when the request failed before a status was read. Each instance carries one request, so a new
 * object is needed per call.
 */
public class AsyncContactServerHttp extends AsyncTask<Void/* input type. What will you feed to your AsyncTask? */, Void /* progress? not used */, Long /* result: HTTP response code */> {

    private static final String TAG = "AsyncContactServerHttp";

    /**
     * Request codes are the only switch in the class: onPreExecute uses them to pick the endpoint
     * and onPostExecute uses them to pick the parser. The codes run from 100 to 124 with no 120,
     * and a code outside this set matches no branch in either method.
     */
    public static final int REQUEST_CONTACT_ALL             = 100;
    public static final int REQUEST_CONTACT_PRI             = 101;
    public static final int REQUEST_CONTACT_PUB             = 102;
    public static final int REQUEST_CONTACT_DELETE          = 103;
    public static final int REQUEST_CONTACT_INSERT          = 104;
    public static final int REQUEST_CONTACT_UPDATE          = 105;
    /**
     * Shares its parser and callback with REQUEST_CONTACT_INSEART_AT_ALL_NEW; only the endpoint
     * differs.
     */
    public static final int REQUEST_CONTACT_INSEART_AT_ALL  = 106;
    public static final int REQUEST_CONTACT_GROUP_LIST      = 107;
    public static final int REQUEST_CONTACT_ADD_GROUP       = 108;
    public static final int REQUEST_CONTACT_MEMBERS_IN_GROUP    = 109;
    /**
     * Lists the contacts outside a group, but is parsed and reported exactly like
     * REQUEST_CONTACT_MEMBERS_IN_GROUP through the same callback.
     */
    public static final int REQUEST_CONTACT_NO_MEMBERS_IN_GROUP = 110;
    public static final int REQUEST_CONTACT_ADD_MEMBERS_IN_GROUP    = 111;
    public static final int REQUEST_CONTACT_DELETE_MEMBERS_IN_GROUP = 112;
    public static final int REQUEST_CONTACT_DELETE_GROUP            = 113;
    public static final int REQUEST_CONTACT_GROUP_UPDATE            = 114;
    public static final int REQUEST_CONTACT_FAVORITE_INSERT         = 115;
    public static final int REQUEST_CONTACT_FAVORITE_DELETE         = 116;
    public static final int REQUEST_CONTACT_FAVORITE_LIST           = 117;
    public static final int REQUEST_CONTACT_GET_ONE_CONTACT_INFO             = 118;
    /**
     * Adds a group like REQUEST_CONTACT_ADD_GROUP and reports through the same callback, but
     * always passes an empty group id.
     */
    public static final int REQUEST_CONTACT_ADD_GROUP2       = 119;
    /**
     * Posts to a get_address_list path under /post/ instead of /get/ and hands the unparsed reply
     * text to ContactListRequestInterface2 instead of a parsed list.
     */
    public static final int REQUEST_CONTACT_ALL_JSON       = 121;
    public static final int REQUEST_CONTACT_INSEART_AT_ALL_NEW      = 122;
    /**
     * Reuses the REQUEST_CONTACT_UPDATE parser, so its callback also receives a plain success
     * flag.
     */
    public static final int REQUEST_CONTACT_UPDATE_NEW      = 123;
    /**
     * Reuses the REQUEST_CONTACT_INSERT parser, so its callback also receives the server's numeric
     * code or -1.
     */
    public static final int REQUEST_CONTACT_INSERT_NEW      = 124;

    /**
     * Read in onPreExecute and again in onPostExecute; both must see the same value for the
     * endpoint and the parser to agree.
     */
    private int request = 0;
    /**
     * Set by onPreExecute; stays null when the code matches no branch or the address fails to
     * parse, and doInBackground then fails inside its try and returns 0.
     */
    private URL url = null;
    /**
     * Starts as an empty map so that a null map argument still yields a valid body, the text {}
     * once serialised.
     */
    private SimpleArrayMap<String, String> body = new SimpleArrayMap<>();
    /**
     * When non-null this text is posted unchanged and takes precedence over inputJSON and the map.
     */
    private String strBody = null;
    /**
     * Second in precedence: used only when strBody is null, and serialised with toString.
     */
    private JSONObject inputJSON;
    /**
     * Every callback starts null and is set only through its setter; each parser checks its
     * callback for null before calling it.
     */
    private ContactListRequestInterface contactListRequestInterface = null;
    private DeleteRequestInterface deleteRequestInterface = null;
    private InsertContactRequestInterface insertContactRequestInterface = null;
    private UpdateContactRequestInterface updateContactRequestInterface = null;
    private InsertContactAtAllRequestInterface insertContactAtAllRequestInterface = null;
    private GetGroupListInterface getGroupListInterface = null;
    private AddContactGroupInterface addContactGroupInterface = null;
    private GetMemberListInGroupInterface getMemberListInGroupInterface = null;
    private AddMemberInGroupInterface addMemberInGroupInterface = null;
    private DeleteMemberInGroupInterface deleteMemberInGroupInterface = null;
    private DeleteGroupInterface deleteGroupInterface = null;
    private UpdateGroupInterface updateGroupInterface = null;
    private UpdateFavoriteInterface updateFavoriteInterface = null;
    private GetFavoriteListInterface getFavoriteListInterface = null;
    private GetContactInfoInterface getContactInfoInterface = null;
    private GetAllOrgUserListInterface getAllOrgUserListInterface = null;
    private ContactListRequestInterface2 contactListRequestInterface2 = null;


    /**
     * Access to Contact of Server to request
     * @param request Request Type
     * @param body It is necessary to request information.
     */
    public AsyncContactServerHttp(int request, SimpleArrayMap<String, String> body) {
        // Leaves strBody and inputJSON null, so doInBackground builds the body from this map.
        this.request = request;
        if (body != null)
            this.body = body;
    }

    /**
     * Access to Contact of Server to request
     * @param request Request Type
     * @param body It is necessary to request information.
     */
    public AsyncContactServerHttp(int request, String body) {
        // A null string leaves strBody null, and the body then falls back to the empty map, which
        // is sent as {}.
        this.request = request;
        if (body != null)
            this.strBody = body;
    }

    /**
     * Access to Contact of Server to request
     * @param request Request Type
     * @param json It is necessary to request information.
     */
    public AsyncContactServerHttp(int request, JSONObject json) {
        // A null JSONObject leaves inputJSON null, so the empty map is used and {} is posted.
        this.request = request;
        if (json != null)
            this.inputJSON = json;
    }

    /**
     * Setters only store the reference; a task with no matching callback still performs the
     * request, and its parser simply reports to nobody.
     */
    public void setRequestContactListCallback(ContactListRequestInterface callback) {
        this.contactListRequestInterface = callback;
    }
    public void setRequestContactDeleteCallback(DeleteRequestInterface callback) {
        this.deleteRequestInterface = callback;
    }
    /**
     * Serves both REQUEST_CONTACT_INSERT and REQUEST_CONTACT_INSERT_NEW.
     */
    public void setRequestInsertContactCallback(InsertContactRequestInterface callback) {
        this.insertContactRequestInterface = callback;
    }
    /**
     * Serves both REQUEST_CONTACT_INSEART_AT_ALL and REQUEST_CONTACT_INSEART_AT_ALL_NEW.
     */
    public void setRequestInsertContactAtAll(InsertContactAtAllRequestInterface callback) {
        this.insertContactAtAllRequestInterface = callback;
    }
    /**
     * Serves both REQUEST_CONTACT_UPDATE and REQUEST_CONTACT_UPDATE_NEW.
     */
    public void setRequestUpdateContactCallback(UpdateContactRequestInterface callback) {
        this.updateContactRequestInterface = callback;
    }
    public void setRequestGroupListCallback(GetGroupListInterface callback) {
        this.getGroupListInterface = callback;
    }
    /**
     * Serves both REQUEST_CONTACT_ADD_GROUP and REQUEST_CONTACT_ADD_GROUP2; the second always
     * reports an empty id.
     */
    public void setRequestAddGroupCallback(AddContactGroupInterface callback) {
        this.addContactGroupInterface = callback;
    }
    /**
     * Serves both the in-group and the out-of-group member requests.
     */
    public void setRequestGetMemberListInGroupCallback(GetMemberListInGroupInterface callback) {
        this.getMemberListInGroupInterface = callback;
    }
    public void setRequestAddMemberInGroup(AddMemberInGroupInterface callback) {
        this.addMemberInGroupInterface = callback;
    }
    public void setRequestDeleteMemberInGroup(DeleteMemberInGroupInterface callback) {
        this.deleteMemberInGroupInterface = callback;
    }
    public void setRequestDeleteGroup(DeleteGroupInterface callback) {
        this.deleteGroupInterface = callback;
    }
    public void setRequestUpdateGroup(UpdateGroupInterface callback) {
        this.updateGroupInterface = callback;
    }
    /**
     * Serves both favorite insert and favorite delete, so the callback cannot tell them apart from
     * its argument alone.
     */
    public void setRequestUpdateFavorite(UpdateFavoriteInterface callback) {
        this.updateFavoriteInterface = callback;
    }
    public void setRequestGetFavoriteList(GetFavoriteListInterface callback) {
        this.getFavoriteListInterface = callback;
    }
    public void setRequestGetContactgInfo(GetContactInfoInterface callback) {
        this.getContactInfoInterface = callback;
    }
    public void setGetAllOrgUserList(GetAllOrgUserListInterface callback) {
        this.getAllOrgUserListInterface = callback;
    }
    /**
     * Only REQUEST_CONTACT_ALL_JSON reaches this callback.
     */
    public void setContactListRequestInterface2(ContactListRequestInterface2 callback) {
        this.contactListRequestInterface2 = callback;
    }

    /**
     * Reads the whole stream line by line and joins the lines with a single newline, dropping the
     * final one; a null stream gives the empty string. For example, the bytes a CR LF b LF read as
     * lines a and b, build a, newline, b, newline, and return a, newline, b.
     */
    private String getString(InputStream is) throws IOException {
        if (is == null) {
            return "";
        } else {
            InputStreamReader inputStream = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(inputStream);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            do {
                line = bufferedReader.readLine();
                if (line != null) {
                    stringBuilder.append(line);
                    stringBuilder.append('\n');
                }
            } while (line != null);
            // The length check keeps an empty stream from calling setLength with -1, which would
            // throw.
            if (stringBuilder.length() > 0)
                stringBuilder.setLength(stringBuilder.length() - 1);
            return stringBuilder.toString();
        }
    }


    /**
     * Runs on the main thread before doInBackground and only chooses the URL; it performs no
     * network access.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A MalformedURLException is logged and swallowed, leaving url null.
        try {
            // onPreExecute does not have a return
            if (request == REQUEST_CONTACT_ALL || request == REQUEST_CONTACT_PRI || request == REQUEST_CONTACT_PUB) {
                LogHelper.d(TAG, "REQUEST_CONTACT = " + request);
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_address_list.json");
            } else if (request == REQUEST_CONTACT_DELETE) {
                LogHelper.d(TAG, "REQUEST_CONTACT_DELETE");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/delete_address.json");
            } else if (request == REQUEST_CONTACT_INSERT) {
                LogHelper.d(TAG, "REQUEST_CONTACT_INSERT");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/insert_address.json");
            } else if (request == REQUEST_CONTACT_UPDATE) {
                LogHelper.d(TAG, "REQUEST_CONTACT_UPDATE");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/update_address.json");
            } else if (request == REQUEST_CONTACT_INSEART_AT_ALL) {
                LogHelper.d(TAG, "REQUEST_CONTACT_INSEART_AT_ALL");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/insert_address2.json");
            } else if (request == REQUEST_CONTACT_GROUP_LIST) {
                LogHelper.d(TAG, "REQUEST_CONTACT_GROUP_LIST");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_contact_groups.json");
            } else if (request == REQUEST_CONTACT_ADD_GROUP) {
                LogHelper.d(TAG, "REQUEST_CONTACT_ADD_GROUP");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/add_contact_group.json");
            } else if (request == REQUEST_CONTACT_MEMBERS_IN_GROUP) {
                LogHelper.d(TAG, "REQUEST_CONTACT_MEMBERS_IN_GROUP");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/get_address_in_group.json");
            } else if (request == REQUEST_CONTACT_NO_MEMBERS_IN_GROUP) {
                LogHelper.d(TAG, "REQUEST_CONTACT_NO_MEMBERS_IN_GROUP");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/get_address_out_group.json");
            } else if (request == REQUEST_CONTACT_ADD_MEMBERS_IN_GROUP) {
                LogHelper.d(TAG, "REQUEST_CONTACT_ADD_MEMBERS_IN_GROUP");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/add_contact_in_group.json");
            } else if (request == REQUEST_CONTACT_DELETE_MEMBERS_IN_GROUP) {
                LogHelper.d(TAG, "REQUEST_CONTACT_DELETE_MEMBERS_IN_GROUP");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/remove_contact_in_group.json");
            } else if (request == REQUEST_CONTACT_DELETE_GROUP) {
                LogHelper.d(TAG, "REQUEST_CONTACT_DELETE_GROUP");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/delete_contact_group.json");
            } else if (request == REQUEST_CONTACT_GROUP_UPDATE) {
                LogHelper.d(TAG, "REQUEST_CONTACT_GROUP_UPDATE");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/update_contact_group.json");
            } else if (request == REQUEST_CONTACT_FAVORITE_INSERT) {
                LogHelper.d(TAG, "REQUEST_CONTACT_FAVORITE_INSERT");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/insert_favorite.json");
            } else if (request == REQUEST_CONTACT_FAVORITE_DELETE) {
                LogHelper.d(TAG, "REQUEST_CONTACT_FAVORITE_DELETE");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/delete_favorite.json");
            } else if (request == REQUEST_CONTACT_FAVORITE_LIST) {
                LogHelper.d(TAG, "REQUEST_CONTACT_FAVORITE_LIST");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/get_favorite_list.json");
            } else if (request == REQUEST_CONTACT_GET_ONE_CONTACT_INFO) {
                LogHelper.d(TAG, "REQUEST_CONTACT_GET_ONE_CONTACT_INFO");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/get_address_view.json");
            } else if (request == REQUEST_CONTACT_ADD_GROUP2) {
                LogHelper.d(TAG, "REQUEST_CONTACT_ADD_GROUP2");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/add_contact_group2.json");
            } else if (request == REQUEST_CONTACT_ALL_JSON) {
                LogHelper.d(TAG, "REQUEST_CONTACT_ALL_JSON");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/get_address_list.json");
            } else if (request == REQUEST_CONTACT_INSEART_AT_ALL_NEW) {
                LogHelper.d(TAG, "REQUEST_CONTACT_INSEART_AT_ALL_NEW");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/set_all_address.json");
            } else if (request == REQUEST_CONTACT_UPDATE_NEW) {
                LogHelper.d(TAG, "REQUEST_CONTACT_UPDATE_NEW");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/modify_address.json");
            } else if (request == REQUEST_CONTACT_INSERT_NEW) {
                LogHelper.d(TAG, "REQUEST_CONTACT_INSERT_NEW");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/post/set_address.json");
            }

        } catch (MalformedURLException e) {
            LogHelper.e(TAG, "onPreExecute " + e.getMessage());
        }

    }

    /**
     * Posts the request body as JSON and stores the response body.
     * @param param unused
     * @return HTTP response code, or 0 if the request failed before a response
     */
    @Override
    protected Long doInBackground(Void... param) {
        // Do some long running operation
        Long result = 0L;

        // Kept outside the try so the finally block can disconnect it.
        HttpsURLConnection urlConnection = null;
        // Filled only when neither strBody nor inputJSON is set.
        JSONObject jsonObject = new JSONObject();

        // Body precedence is strBody, then inputJSON, then the map. For example, a map holding key
        // a with value 1 serialises to an object with the single member a set to the string 1.
        String postBody = strBody;
        if (postBody == null) {
            if (inputJSON != null) {
                postBody = inputJSON.toString();
            } else {
                try {
                    // putOpt skips an entry whose key or value is null, so such map entries are
                    // left out of the posted object.
                    for (int index = 0; index < body.size(); index++)
                        jsonObject.putOpt(body.keyAt(index), body.valueAt(index));
                } catch (JSONException e) {
                    // Entries added before the failure stay in jsonObject and are still posted.
                    LogHelper.e(TAG, "Failed to build JSON body");
                }
                postBody = jsonObject.toString();
            }
        }

        try {
            // Throws when url is null or does not use https; the generic catch below then returns
            // 0 and responseBody stays null.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // Limits only the wait for response data to 60 seconds; no connect timeout is set
            // here.
            urlConnection.setReadTimeout(60 * 1000);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            OutputStream os = urlConnection.getOutputStream();
            // The body is encoded with the platform default charset and written in one call.
            os.write(postBody.getBytes());
            os.flush();
            os.close();

            // getResponseCode completes the exchange and blocks until the status line arrives;
            // from here on result is the real status.
            result = (long) urlConnection.getResponseCode();
            LogHelper.i(TAG, "doInBackground result " + result);

            InputStream response = null;
            try {
                // Any status other than 200 reads the error stream instead, so responseBody then
                // holds the server's error text and the parsers try to read it as usual.
                if (result == HttpsURLConnection.HTTP_OK) {
                    response = urlConnection.getInputStream();

                } else {
                    // getErrorStream can return null, in which case getString yields the empty
                    // string.
                    response = urlConnection.getErrorStream();
                }
                // Written on the worker thread and read by onPostExecute on the main thread;
                // AsyncTask orders these so the value is visible there.
                responseBody = getString(response);
            } finally {
                try {
                    // The connection is disconnected only when a response stream was opened.
                    if (response != null) {
                        response.close();
                        urlConnection.disconnect();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
        } catch (IOException e) {
            LogHelper.e(TAG, "Error AsyncContactServerHttp IOException " + e.getMessage());
        } catch (Exception e) {
            LogHelper.e(TAG, "Error AsyncContactServerHttp " + e.getMessage());
        }

        // 0 means no status was read; any other value is the HTTP status, which onPostExecute does
        // not use.
        return result;
    }

    /**
     * Stays null when the request failed before a reply was read; each parser then falls back to
     * its failure value, and the two raw-text callbacks receive null.
     */
    private String responseBody;
    /**
     * Dispatches purely on the request code; success or failure is judged from the reply text,
     * never from the status in result.
     */
    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);

        if (request == REQUEST_CONTACT_ALL || request == REQUEST_CONTACT_PRI || request == REQUEST_CONTACT_PUB) {
            onPostExecute_getContactList(responseBody);
        } else if (request == REQUEST_CONTACT_DELETE) {
            onPostExecute_ContactDelete(responseBody);
        } else if (request == REQUEST_CONTACT_INSERT) {
            onPostExecute_insertContact(responseBody);
        } else if (request == REQUEST_CONTACT_UPDATE) {
            onPostExecute_updateContact(responseBody);
        } else if (request == REQUEST_CONTACT_INSEART_AT_ALL) {
            onPostExecute_inseartContactAtAll(responseBody);
        } else if (request == REQUEST_CONTACT_GROUP_LIST) {
            onPostExecute_getContactGroupList(responseBody);
        } else if (request == REQUEST_CONTACT_ADD_GROUP) {
            onPostExecute_addContactGroup(responseBody);
        } else if (request == REQUEST_CONTACT_MEMBERS_IN_GROUP) {
            // In-group and out-of-group lists share this parser.
            onPostExecute_getMembersListInGroup(responseBody);
        } else if (request == REQUEST_CONTACT_NO_MEMBERS_IN_GROUP) {
            onPostExecute_getMembersListInGroup(responseBody);
        } else if (request == REQUEST_CONTACT_ADD_MEMBERS_IN_GROUP) {
            onPostExecute_addMemberInGroup(responseBody);
        } else if (request == REQUEST_CONTACT_DELETE_MEMBERS_IN_GROUP) {
            onPostExecute_deleteMemberInGroup(responseBody);
        } else if (request == REQUEST_CONTACT_DELETE_GROUP) {
            onPostExecute_deleteGroup(responseBody);
        } else if (request == REQUEST_CONTACT_GROUP_UPDATE) {
            onPostExecute_updateGroup(responseBody);
        } else if (request == REQUEST_CONTACT_FAVORITE_INSERT) {
            // Insert and delete of a favorite both report a success flag through the same
            // callback.
            onPostExecute_updateFavorite(responseBody);
        } else if (request == REQUEST_CONTACT_FAVORITE_DELETE) {
            onPostExecute_updateFavorite(responseBody);
        } else if (request == REQUEST_CONTACT_FAVORITE_LIST) {
            onPostExecute_getFavoriteList(responseBody);
        } else if (request == REQUEST_CONTACT_GET_ONE_CONTACT_INFO) {
            onPostExecute_getContactInfo(responseBody);
        } else if (request == REQUEST_CONTACT_ADD_GROUP2) {
            onPostExecute_addContactGroup2(responseBody);
        } else if (request == REQUEST_CONTACT_ALL_JSON) {
            onPostExecute_getContactListForJSON(responseBody);
        } else if (request == REQUEST_CONTACT_INSEART_AT_ALL_NEW) {
            // The _NEW codes from here on reuse the parsers of their older counterparts, so they
            // are reported through the same callbacks.
            onPostExecute_inseartContactAtAll(responseBody);
        } else if (request == REQUEST_CONTACT_UPDATE_NEW) {
            onPostExecute_updateContact(responseBody);
        } else if (request == REQUEST_CONTACT_INSERT_NEW) {
            onPostExecute_insertContact(responseBody);
        }
    }

    /**
     * Reports the result of adding a group, without a group id.
     * @param response Group add response
     */
    private void onPostExecute_addContactGroup2(String response) {
        // Success is judged by getSuccess alone; no id is read from this reply, so the shared
        // callback always receives an empty id.
        boolean result = getSuccess(response);
        try {
            if (addContactGroupInterface != null) {
                addContactGroupInterface.notifyAddGroup(result, "");
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_addContactGroup2 " + e.getMessage());
        }
    }
    /**
     * Parses a single contact's info and passes the first entry (or null) to the callback.
     * @param response Contact info response
     */
    private void onPostExecute_getContactInfo(String response) {
        // Reports only the first contact that parsed, or null when the array is empty, every entry
        // failed, or the reply is not a JSON array.
        ArrayList<ContactsInfo> result = null;
        try {
            JSONArray jsonArray = new JSONArray(response);
            LogHelper.d(TAG, "onPostExecute_getContactInfo " + jsonArray.length());
            // An empty array leaves result null rather than an empty list.
            if (jsonArray.length() > 0) {
                result = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // ContactsInfo 객체 생성
                    ContactsInfo contactsInfo = new ContactsInfo();

                    // 사용자 정보를 가져오고 ContactsInfo 리스트에 추가
                    boolean addingSuccess = getContactUserInfo(contactsInfo, jsonObject);
                    // Entries that getContactUserInfo rejects are skipped, so the first parsed
                    // entry may not be the first in the array.
                    if (addingSuccess) {
                        result.add(contactsInfo);
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "onPostExecute_getContactInfo " + e.getMessage());
            // Any partial list built before the failure is discarded.
            result = null;
        }
        try {
            // A non-empty list yields its first element; every other case, including a parse
            // failure, yields null.
            if (getContactInfoInterface != null && (result != null && result.size() != 0)) {
                getContactInfoInterface.notifyGetContactInfo(result.get(0));
            } else if (getContactInfoInterface != null ) {
                getContactInfoInterface.notifyGetContactInfo(null);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "getContactInfoInterface.notifyGetContactInfo " + e.getMessage());
        }
    }
    /**
     * Passes the raw favorite list response to the callback.
     * @param response Response to call
     */
    private void onPostExecute_getFavoriteList(String response) {
        // The raw reply text, possibly null, is passed on unparsed; callers can use
        // getFavoriteList to build contacts from it.
        if (getFavoriteListInterface != null)
            getFavoriteListInterface.notifyFavoriteList(response);
    }


    /**
     * Retrieves favorites information from the response.
     * @param response response to call
     * @return list of favorite contacts, or null if empty or unparsable
     */
    public static ArrayList<ContactsInfo> getFavoriteList(String response) {
        // Returns null for an empty array or a reply that is not a JSON array, otherwise one
        // contact per array entry. Example: a two-entry array yields a list of two, both marked
        // favorite.
        ArrayList<ContactsInfo> result = null;
        try {
            JSONArray jsonArray = new JSONArray(response);
            LogHelper.d(TAG, "onPostExecute_getFavoriteList " + jsonArray.length());
            if (jsonArray.length() > 0) {
                ArrayList<ContactsInfo> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // ContactsInfo 객체 생성
                    ContactsInfo contactsInfo = new ContactsInfo();

                    // 사용자 정보를 가져오고 ContactsInfo 리스트에 추가
                    getContactUserInfo(contactsInfo, jsonObject);
                    // Set after parsing, so every entry is marked Y whatever favorite_yn said.
                    contactsInfo.favorite = "Y";
                    list.add(contactsInfo);
                }
                // Assigned only after the loop completes; an exception inside the loop leaves
                // result null.
                result = list;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "getFavoriteList " + e.getMessage());
        }
        return result;
    }

    /***
     * 즐겨찾기 업데이트 응답을 처리합니다
     * @param response response to call
     */
    private void onPostExecute_updateFavorite(String response) {
        LogHelper.d(TAG, "onPostExecute_updateFavorite");
        // True only for a JSON reply whose code is 200 and whose result is success, ignoring case.
        boolean result = getSuccess(response);
        try {
            if (updateFavoriteInterface != null) {
                updateFavoriteInterface.notifyUpdateFavorite(result);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "updateFavoriteInterface.notifyUpdateFavorite " + e.getMessage());
        }
    }

    /***
     * 그룹 정보 업데이트 응답을 처리합니다
     * @param response response to call
     */
    private void onPostExecute_updateGroup(String response) {
        LogHelper.d(TAG, "onPostExecute_updateGroup");
        // Same success rule as the other flag-only replies, via getSuccess.
        boolean result = getSuccess(response);
        try {
            if (updateGroupInterface != null) {
                updateGroupInterface.notifyUpdateGroup(result);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "updateGroupInterface.notifyUpdateGroup " + e.getMessage());
        }
    }

    /**
     * Delete group response processing
     * @param response response processing
     */
    private void onPostExecute_deleteGroup(String response) {
        LogHelper.d(TAG, "onPostExecute_deleteGroup");
        // A reply that is missing, unparsable or not a success all report false.
        boolean result = getSuccess(response);
        if (deleteGroupInterface != null) {
            deleteGroupInterface.notifyDeleteGroup(result);
        }
    }

    /**
     * Reports the result of removing members from a group.
     * @param response server response
     */
    private void onPostExecute_deleteMemberInGroup(String response) {
        LogHelper.d(TAG, "onPostExecute_deleteMemberInGroup");
        // False covers both a server refusal and a reply that could not be read.
        boolean result = getSuccess(response);
        try {
            if (deleteMemberInGroupInterface != null) {
                deleteMemberInGroupInterface.notifyDeleteMemberInGroup(result);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "deleteMemberInGroupInterface.notifyDeleteMemberInGroup " + e.getMessage());
        }
    }

    /**
     * Reports the result of adding members to a group.
     * @param response server response
     */
    private void onPostExecute_addMemberInGroup(String response) {
        LogHelper.d(TAG, "onPostExecute_addMemberInGroup");
        // False covers both a server refusal and a reply that could not be read.
        boolean result = getSuccess(response);
        try {
            if (addMemberInGroupInterface != null) {
                addMemberInGroupInterface.notifyAddMemberInGroup(result);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "addMemberInGroupInterface.notifyAddMemberInGroup " + e.getMessage());
        }
    }

    /**
     * Parses the contacts inside (or outside) a group and passes them to the callback.
     * @param response server response
     */
    private void onPostExecute_getMembersListInGroup(String response) {
        // Stays null for an empty array or an unparsable reply; otherwise it holds only the
        // entries that parsed. Example: three entries with one rejected give a list of two.
        ArrayList<ContactsInfo> result = null;

        try {
            JSONArray jsonArray = new JSONArray(response);
            LogHelper.d(TAG, "onPostExecute_getMembersListInGroup " + jsonArray.length());
            if (jsonArray.length() > 0) {
                ArrayList<ContactsInfo> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // ContactsInfo 객체 생성
                    ContactsInfo contactsInfo = new ContactsInfo();

                    // 사용자 정보를 가져오고 ContactsInfo 리스트에 추가
                    boolean addingSuccess = getContactUserInfo(contactsInfo, jsonObject);
                    if (addingSuccess) {
                        list.add(contactsInfo);
                    }
                }
                // Assigned only after the loop finishes, so an exception mid-loop leaves result
                // null instead of a partial list.
                result = list;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "onPostExecute_getMembersListInGroup " + e.getMessage());
        }
        try {
            if (getMemberListInGroupInterface != null) {
                getMemberListInGroupInterface.notifyMemberList(result);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "getMemberListInGroupInterface.notifyMemberList " + e.getMessage());
        }
    }

    /**
     * Reports the result of adding a group together with the new group id.
     * @param response server response
     */
    private void onPostExecute_addContactGroup(String response) {
        LogHelper.d(TAG, "onPostExecute_addContactGroup");
        // Defaults report failure with an empty id unless the reply passes the same code and
        // result test as getSuccess.
        boolean result = false;
        String groupId = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("code") && jsonObject.has("result")) {
                // getString turns a numeric code into text, so both 200 and the string 200 match.
                // Example: code 200, result Success and id 12 report true with id 12.
                String code = jsonObject.getString("code");
                String strResult = jsonObject.getString("result");
                if ("200".equalsIgnoreCase(code) && "success".equalsIgnoreCase(strResult)) {
                    // A successful reply without an id still reports true, with an empty id.
                    if (jsonObject.has("id"))
                        groupId = jsonObject.getString("id");
                    result = true;
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_addContactGroup " + e.getMessage());
        }
        try {
            if (addContactGroupInterface != null)
                addContactGroupInterface.notifyAddGroup(result, groupId);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error addContactGroupInterface.notifyAddGroup " + e.getMessage());
        }
    }

    /***
     * Parses the contact group list and passes it to the callback.
     * @param response response callback
     */
    private void onPostExecute_getContactGroupList(String response) {
        // Starts as an empty list and is never null, so the callback always gets a list; an empty
        // list covers both no groups and a failed parse.
        ArrayList<ContactGroupData> result = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getJSONObject throws if an element is not an object; groups added before
                    // that point are kept and still reported.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ContactGroupData contactGroupData = new ContactGroupData();
                    // Each field is copied only when present; absent fields keep whatever
                    // ContactGroupData's constructor gave them.
                    if (jsonObject.has("group_id"))
                        contactGroupData.group_id = jsonObject.getString("group_id");
                    if (jsonObject.has("user_id"))
                        contactGroupData.user_id = jsonObject.getString("user_id");
                    if (jsonObject.has("types"))
                        contactGroupData.types = jsonObject.getString("types");
                    if (jsonObject.has("ordernum"))
                        contactGroupData.ordernum = jsonObject.getString("ordernum");
                    if (jsonObject.has("group_name"))
                        contactGroupData.group_name = jsonObject.getString("group_name");
                    if (jsonObject.has("insert_date"))
                        contactGroupData.insert_date = jsonObject.getString("insert_date");
                    if (jsonObject.has("update_date"))
                        contactGroupData.update_date = jsonObject.getString("update_date");

                    result.add(contactGroupData);
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_getContactGroupList " + e.getMessage());
        }
        try {
            if (getGroupListInterface != null)
                getGroupListInterface.notifyGroupList(result);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error getGroupListInterface.notifyGroupList " + e.getMessage());
        }
    }

    /**
     * 전체 주소록 등록 결과를 처리함.
     * @param response 결과값
     */
    private void onPostExecute_inseartContactAtAll(String response) {
        // Reports the server's numeric code field as is, or -1 when the reply is missing, not
        // JSON, or has no code.
        int result = -1;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Pretty-printing for the log runs before the code is read, so a failure at either
            // step gives -1.
            LogHelper.d(TAG, "onPostExecute_inseartContactAtAll = " + jsonObject.toString(2));
            // getInt also accepts a numeric string, so code given as text 200 still yields 200.
            result = jsonObject.getInt("code");
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_inseartContactAtAll " + e.getMessage());
            result = -1;
        }
        try {
            if (insertContactAtAllRequestInterface != null)
                insertContactAtAllRequestInterface.notifyInsertContact(result);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_inseartContactAtAll " + e.getMessage());
        }
    }

    /**
     * 주소록을 업데이트 하면서 나온 결과값임.
     * @param response 결과값
     */
    private void onPostExecute_updateContact(String response) {
        LogHelper.d(TAG, "onPostExecute_updateContact");
        // Unlike the insert parsers, this one reports a success flag rather than the server's
        // numeric code.
        boolean result = getSuccess(response);
        try {
            if (updateContactRequestInterface != null)
                updateContactRequestInterface.notifyUpdateContact(result);
        } catch (Exception e) {
            LogHelper.e(TAG, "Error updateContactRequestInterface.notifyUpdateContact " + e.getMessage());
        }
    }

    /**
     * 주소록 추가 결과를 처리함.
     * @param response 결과값
     */
    private void onPostExecute_insertContact(String response) {
        // Reports the server's numeric code field, or -1 on any failure to read it; the callback
        // interprets the code.
        int result = -1;
        try {
            JSONObject jsonObject = new JSONObject(response);
            LogHelper.d(TAG, "onPostExecute_insertContact = " + jsonObject.toString(2));
            result = jsonObject.getInt("code");
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_insertContact " + e.getMessage());
            result = -1;
        }
        // The callback call has no surrounding catch here, unlike most other parsers.
        if (insertContactRequestInterface != null)
            insertContactRequestInterface.notifyInsertContact(result);
    }

    /**
     * Reports the result of deleting a contact.
     * @param response server response
     */
    private void onPostExecute_ContactDelete(String response) {
        LogHelper.d(TAG, "onPostExecute_ContactDelete");
        // False when the reply is missing, not JSON, or not a success.
        boolean result = getSuccess(response);
        if (deleteRequestInterface != null)
            deleteRequestInterface.notifyContactDelete(result);
    }

    /**
     * 주소록 목록 응답을 처리함.
     * @param response 리턴 값
     */
    private void onPostExecute_getContactList(String response) {
        // Null for an empty array or a reply that is not a JSON array; otherwise the list of
        // entries that getContactUserInfo accepted.
        ArrayList<ContactsInfo> result = null;
        try {
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0) {
                ArrayList<ContactsInfo> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // ContactsInfo 객체 생성
                    ContactsInfo contactsInfo = new ContactsInfo();

                    // 사용자 정보를 가져오고 ContactsInfo 리스트에 추가
                    boolean addingSuccess = getContactUserInfo(contactsInfo, jsonObject);
                    if (addingSuccess) {
                        list.add(contactsInfo);
                    }
                }
                // Assigned after the loop, so a failure while reading an element discards the
                // partial list and reports null.
                result = list;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "onPostExecute_getContactList " + e.getMessage());
        }

        if (contactListRequestInterface != null)
            contactListRequestInterface.notifyContactList(result);
    }
    /**
     * Passes the reply text through unparsed; it is null when no reply was read.
     */
    private void onPostExecute_getContactListForJSON(String response) {
        if (contactListRequestInterface2 != null)
            contactListRequestInterface2.notifyContactList(response);
    }

    /**
     * Shared success test for the flag-only replies: both code and result must exist, code must
     * read as 200 and result as success, ignoring case. Example: code 200 with result fail, a
     * missing result key, or non-JSON text all give false.
     */
    private boolean getSuccess(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // toString with indent 2 only formats the object for the log.
            LogHelper.d(TAG, "getSuccess = " + jsonObject.toString(2));
            if (jsonObject.has("code") && jsonObject.has("result")) {
                String code = jsonObject.getString("code");
                String strResult = jsonObject.getString("result");
                if ("200".equalsIgnoreCase(code) && "success".equalsIgnoreCase(strResult)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error getSuccess " + e.getMessage());
        }
        return false;
    }

    /**
     * Fills contactsInfo from a contact JSON object returned by the server,
     * sorting the entries of "nums" into the number lists by type.
     * @param contactsInfo Target to fill.
     * @param jsonObject Contact information.
     * @return false if parsing failed
     */
    public static boolean getContactUserInfo(ContactsInfo contactsInfo, JSONObject jsonObject) {
        // Copies each known key onto contactsInfo only when present, so absent keys keep the
        // object's earlier values; the caller passes a fresh ContactsInfo.
        try {
            if (jsonObject.has("idx")) {
                contactsInfo.idx = jsonObject.getString("idx");
            }

            if (jsonObject.has("p_idx")) {
                contactsInfo.p_idx = jsonObject.getString("p_idx");
            }

            // org.json's getString renders a JSON null as the text null, which this check turns
            // into the empty string; the same pattern follows for the other text fields.
            if (jsonObject.has("username")) {
                contactsInfo.username = jsonObject.getString("username");
                if (contactsInfo.username == null || contactsInfo.username.equalsIgnoreCase("null")) {
                    contactsInfo.username = "";
                }
            }

            if (jsonObject.has("company_name")) {
                contactsInfo.company_name = jsonObject.getString("company_name");
                if (contactsInfo.company_name == null || contactsInfo.company_name.equalsIgnoreCase("null")) {
                    contactsInfo.company_name = "";
                }
            }

            if (jsonObject.has("main_num")) {
                contactsInfo.primary_number = jsonObject.getString("main_num");
                if (contactsInfo.primary_number == null || contactsInfo.primary_number.equalsIgnoreCase("null")) {
                    contactsInfo.primary_number = "";
                }
            }

            if (jsonObject.has("num_type")) {
                contactsInfo.primary_number_type = jsonObject.getString("num_type");
                if (contactsInfo.primary_number_type == null || contactsInfo.primary_number_type.equalsIgnoreCase("null")) {
                    contactsInfo.primary_number_type = "";
                }
            }

            if (jsonObject.has("email")) {
                contactsInfo.email = jsonObject.getString("email");
                if (contactsInfo.email == null || contactsInfo.email.equalsIgnoreCase("null")) {
                    contactsInfo.email = "";
                }
            }
            if (jsonObject.has("addr")) {
                contactsInfo.addr = jsonObject.getString("addr");
                if (contactsInfo.addr == null || contactsInfo.addr.equalsIgnoreCase("null")) {
                    contactsInfo.addr = "";
                }
            }
            if (jsonObject.has("comments")) {
                contactsInfo.comments = jsonObject.getString("comments");
                if (contactsInfo.comments == null || contactsInfo.comments.equalsIgnoreCase("null")) {
                    contactsInfo.comments = "";
                }
            }
            if (jsonObject.has("types")) {
                contactsInfo.types = jsonObject.getString("types");
                if (contactsInfo.types == null || contactsInfo.types.equalsIgnoreCase("null")) {
                    contactsInfo.types = "";
                }
            }

            if (jsonObject.has("userid")) {
                contactsInfo.userid = jsonObject.getString("userid");
                if (contactsInfo.userid == null || contactsInfo.userid.equalsIgnoreCase("null")) {
                    contactsInfo.userid = "";
                }
            }
            if (jsonObject.has("company")) {
                contactsInfo.company = jsonObject.getString("company");
                if (contactsInfo.company == null || contactsInfo.company.equalsIgnoreCase("null")) {
                    contactsInfo.company = "";
                }
            }
            if (jsonObject.has("record_id")) {
                contactsInfo.record_id = jsonObject.getString("record_id");
                if (contactsInfo.record_id == null || contactsInfo.record_id.equalsIgnoreCase("null")) {
                    contactsInfo.record_id = "";
                }
            }

            if (jsonObject.has("groups")) {
                contactsInfo.groups = jsonObject.getString("groups");
                if (contactsInfo.groups == null || contactsInfo.groups.equalsIgnoreCase("null")) {
                    contactsInfo.groups = "";
                }
            }

            if (jsonObject.has("avatar_url")) {
                contactsInfo.avatar_url = jsonObject.getString("avatar_url");
                if (contactsInfo.avatar_url == null || contactsInfo.avatar_url.equalsIgnoreCase("null")) {
                    contactsInfo.avatar_url = "";
                }
            }
            // Unlike the other fields, a JSON null favorite becomes N instead of the empty string.
            if (jsonObject.has("favorite_yn")) {
                contactsInfo.favorite = jsonObject.getString("favorite_yn");
                if (contactsInfo.favorite == null || contactsInfo.favorite.equalsIgnoreCase("null")) {
                    contactsInfo.favorite = "N";
                }
            }

            if (jsonObject.has("video_yn")) {
                contactsInfo.video_yn = jsonObject.getString("video_yn");
                if (contactsInfo.video_yn == null || contactsInfo.video_yn.equalsIgnoreCase("null")) {
                    contactsInfo.video_yn = "";
                }
            }

            // The nums value is read as text and parsed again, which accepts both a real array and
            // a string holding an array.
            if (jsonObject.has("nums")) {
                try {
                    String numbers = jsonObject.getString("nums");
                    JSONArray jsonArray = new JSONArray(numbers);
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject subJsonObject = jsonArray.getJSONObject(index);
                        ContactsNumInfo numbersInfo = new ContactsNumInfo();
                        // Each sub-field falls back to the empty string when absent, so the type
                        // comparisons below never see null.
                        numbersInfo.idx = subJsonObject.has("idx") ? subJsonObject.getString("idx") : "";
                        numbersInfo.nums = subJsonObject.has("nums") ? subJsonObject.getString("nums") : "";
                        numbersInfo.num_type = subJsonObject.has("num_type") ? subJsonObject.getString("num_type") : "";
                        numbersInfo.main_num = subJsonObject.has("main_num") ? subJsonObject.getString("main_num") : "";

                        // Numbers are sorted by exact type match into five lists; an entry with
                        // any other type, including an empty one, is dropped.
                        if (numbersInfo.num_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.MOBILE.getType())) {
                            contactsInfo.number_mobile.add(numbersInfo);
                        } else if (numbersInfo.num_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.WORK.getType())) {
                            contactsInfo.number_work.add(numbersInfo);
                        } else if (numbersInfo.num_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.HOME.getType())) {
                            contactsInfo.number_home.add(numbersInfo);
                        } else if (numbersInfo.num_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.FAX.getType())) {
                            contactsInfo.number_fax.add(numbersInfo);
                        } else if (numbersInfo.num_type.equals(ContactUtil.CONTACT_NUMBER_TYPES.OTHER.getType())) {
                            contactsInfo.number_other.add(numbersInfo);
                        }
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error getContactUserInfo " + e.getMessage() + " , username = " + contactsInfo.username);
                }
            }

            // optString gives the empty string when customer_key is absent.
            contactsInfo.customer_key = jsonObject.optString("customer_key", "");

        } catch (Exception e) {
            LogHelper.e(TAG, "Error getContactUserInfo " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Receives the parsed contact list.
     */
    public interface ContactListRequestInterface {
        /**
         * @param contactsInfo parsed contacts, or null if none
         */
        void notifyContactList(ArrayList<ContactsInfo> contactsInfo);
    }

    /**
     * Receives the unparsed reply for REQUEST_CONTACT_ALL_JSON.
     */
    public interface ContactListRequestInterface2 {
        /**
         * @param jsonstr raw contact list response
         */
        void notifyContactList(String jsonstr);
    }

    /**
     * Receives the result of a contact deletion.
     */
    public interface DeleteRequestInterface {
        /**
         * @param result whether the deletion succeeded
         */
        void notifyContactDelete(boolean result);
    }

    /**
     * Receives the contact group list.
     */
    public interface GetGroupListInterface {
        /**
         * Receives a list that is never null, though it may be empty.
         */
        void notifyGroupList(ArrayList<ContactGroupData> list);
    }

    /**
     * Receives the result of adding a group.
     */
    public interface AddContactGroupInterface {
        /**
         * The id is empty for REQUEST_CONTACT_ADD_GROUP2, on failure, or when the reply had no id.
         */
        void notifyAddGroup(boolean result, String id);
    }

    /**
     * Receives the list of contacts in a group.
     */
    public interface GetMemberListInGroupInterface {
        /**
         * The list is null when the reply was empty or unparsable.
         */
        void notifyMemberList(ArrayList<ContactsInfo> arrayList);
    }

    /**
     * Verify that the members of the group have been added.
     */
    public interface AddMemberInGroupInterface {
        void notifyAddMemberInGroup(boolean result);
    }

    /**
     * Receives the result of removing members from a group.
     */
    public interface DeleteMemberInGroupInterface {
        void notifyDeleteMemberInGroup(boolean result);
    }

    /**
     * Used to delete the group.
     */
    public interface DeleteGroupInterface {
        void notifyDeleteGroup(boolean result);
    }

    /**
     * Receives the result of a group update.
     */
    public interface UpdateGroupInterface {
        void notifyUpdateGroup(boolean result);
    }


    /**
     * Receives the first parsed contact, or null when none could be read.
     */
    public interface GetContactInfoInterface {
        void notifyGetContactInfo(ContactsInfo contactInfo);
    }


    /**
     * Receives the list of all organization users.
     */
    public interface GetAllOrgUserListInterface {
        void notifyGetAllOrgUserList(ArrayList<OrgUserInfo> list);
    }


    /**
     * Receives the result code of a contact insertion.
     */
    public interface InsertContactRequestInterface {
        /**
         * Receives the server's numeric code, or -1 when it could not be read.
         */
        void notifyInsertContact(int result);
    }
    /**
     * Receives the result code of inserting the whole address book.
     */
    public interface InsertContactAtAllRequestInterface {
        /**
         * Receives the server's numeric code, or -1 when it could not be read.
         */
        void notifyInsertContact(int result);
    }

    /**
     * Receives the result of a contact update.
     */
    public interface UpdateContactRequestInterface {
        void notifyUpdateContact(boolean result);
    }

    /**
     * Receives the raw favorite list reply, which may be null.
     */
    public interface GetFavoriteListInterface {
        void notifyFavoriteList(String response);
    }

    /**
     * Called for both favorite insert and favorite delete with the getSuccess result.
     */
    public interface UpdateFavoriteInterface {
        void notifyUpdateFavorite(boolean result);
    }
}
