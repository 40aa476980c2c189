/*
 * Gives the app one shared entry point to its local SQLite storage by holding one instance of each
 * table helper and forwarding each call to the helper that owns the table. getInstance creates the
 * single DBManager on first use, and the constructor builds all twelve helpers at once, so every
 * method below can use its helper without a null check. Most methods are one-line pass-throughs
 * that return the helper's result unchanged. initNameCardTable and initJSONDataTable instead chain
 * several helper calls to set up or reset a group of tables in a fixed order.
 */
package kr.ne.pridania.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.ne.pridania.CallUI.CallRTCInfo;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChatDownloadInfo;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuModel;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardCheckMsgInfo;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardDuplicateInfo;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardMsgInfo;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardSendingOption;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListInfo;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CallBusyMessageInfo;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.db.bean.DBCallBusyMessageTableHelper;
import kr.ne.pridania.db.bean.OutBoundLimitInfo;
import kr.ne.pridania.db.bean.UserNumberName;

/**
 * The constructor is private, so instances come only from getInstance, and every caller works with
 * the same twelve helper objects.
 */
public class DBManager
{
    /**
     * Holds the single instance; it stays null until the first getInstance call and is not reset
     * anywhere in this class.
     */
    private static DBManager mDBManager = null;
    private Context mContext = null;

    private DBUserInfoTableHelper dbUserInfoTableHelper = null;
    private DBChattingMessagesTableHelper dbChattingMessagesTableHelper = null;
    private DBNameCardTableHelper dbNameCardTableHelper = null;
    private DBCallInfoTableHelper dbCallInfoTableHelper = null;
    private DBJSonStringDataTableHelper dbjSonStringDataTableHelper = null;
    private DBMessageUUIDTableHelper dbMessageKeyTableHelper = null;
    private DBChatJsonDataTableHelper dbChatJsonDataTableHelper = null;
    private DBOutBoundLimitHelper dbOutBoundLimitHelper = null;
    private DBChatMsgHelper dbChatMsgHelper = null;
    private DBCallBusyMessageTableHelper dbCallBusyMessageTableHelper = null;
    private DBHomeMenuHelper dbHomeMenuHelper = null;
    private DBUserNameSearchTableHelper dbUserNameSearchTableHelper = null;


    /**
     * Lazily creates the instance with the first caller's context. Later calls return that same
     * object and ignore the context they pass, so the first context is the one every helper was
     * built with.
     */
    public static DBManager getInstance(Context context) {
        if (mDBManager == null) mDBManager = new DBManager(context);
        return mDBManager;
    }

    /**
     * Private so that getInstance is the only way to build the manager; all helpers are ready once
     * this returns.
     */
    private DBManager(Context context) {
        initDB(context);
    }

    /**
     * Builds every helper eagerly with the same context, so each field is non-null for the life of
     * the instance. A helper added later must also be created here, or its forwarding method would
     * throw a NullPointerException.
     */
    private void initDB(Context context) {
        this.dbUserInfoTableHelper = new DBUserInfoTableHelper(context);
        this.dbChattingMessagesTableHelper = new DBChattingMessagesTableHelper(context);
        this.dbNameCardTableHelper = new DBNameCardTableHelper(context);
        this.dbCallInfoTableHelper = new DBCallInfoTableHelper(context);
        this.dbjSonStringDataTableHelper = new DBJSonStringDataTableHelper(context);
        this.dbMessageKeyTableHelper = new DBMessageUUIDTableHelper(context);
        this.dbChatJsonDataTableHelper = new DBChatJsonDataTableHelper(context);
        this.dbOutBoundLimitHelper = new DBOutBoundLimitHelper(context);
        this.dbChatMsgHelper = new DBChatMsgHelper(context);
        this.dbCallBusyMessageTableHelper = new DBCallBusyMessageTableHelper(context);
        this.dbHomeMenuHelper = new DBHomeMenuHelper(context);
        this.dbUserNameSearchTableHelper = new DBUserNameSearchTableHelper(context);
    }

    /**
     * [SQLiteHelper] Function Name  : selectUserInfo<br>
     * Description    : 사용자 정보 조회 <br>
     * @return UserInfo
     */
    public UserInfo selectUserInfo() {
        return this.dbUserInfoTableHelper.selectUserInfo();
    }

    /**
     * Returns whatever int the user-info helper reports for the update; this class adds no
     * checking of its own.
     */
    public int updateUserInfo(UserInfo userInfo) {
        return this.dbUserInfoTableHelper.updateUserInfo(userInfo);
    }

    public void insertUserInfo(UserInfo userInfo) {
        this.dbUserInfoTableHelper.insertUserInfo(userInfo);
    }

    /**
     * Sets up the name card table first and then the name card message table, so one call prepares
     * both name card tables for the methods below.
     */
    public void initNameCardTable() {
        this.dbNameCardTableHelper.initNameCardTable();
        //명함 메시지 정보 테이블 생성
        this.dbNameCardTableHelper.initNameCardMsgTable();
    }

    /**
     * Returns the helper's name card count as a number rather than a boolean flag.
     */
    public int checkNameCardInit() {
        return this.dbNameCardTableHelper.getNameCardCnt();
    }

    public NameCardSendingOption getNameCardInfo() {
        return this.dbNameCardTableHelper.getNameCardInfo();
    }

    public void updateNameCardInfo(NameCardSendingOption info) {
        this.dbNameCardTableHelper.updateNameCardInfo(info);
    }

    public void insertBlockListNumber(BlockListInfo info) {
        this.dbNameCardTableHelper.insertBlockListNumber(info);
    }

    public ArrayList<BlockListInfo> getBlockListAllNumber() {
        return this.dbNameCardTableHelper.getBlockListAllNumber();
    }

    public BlockListInfo getBlockListByNumber(String number) {
        return this.dbNameCardTableHelper.getBlockListByNumber(number);
    }

    /**
     * Takes an array so that several numbers can be handed to the helper in one call.
     */
    public void deleteBlockListByNumber(String[] number) {
        this.dbNameCardTableHelper.deleteBlockListByNumber(number);
    }

    public NameCardDuplicateInfo getDuplicateDayInfoByNumber(String number) {
        return this.dbNameCardTableHelper.getDuplicateDayInfoByNumber(number);
    }

    public void deleteAllDuplicateDayList() {
        this.dbNameCardTableHelper.deleteAllDuplicateDayList();
    }

    public void insertDuplicateDayNumber(NameCardDuplicateInfo dayInfo) {
        this.dbNameCardTableHelper.insertDuplicateDayNumber(dayInfo);
    }

    public void deleteDuplicateNumber(String number) {
        this.dbNameCardTableHelper.deleteDuplicateNumber(number);
    }

    public NameCardMsgInfo getNameCardMsgInfo() {
        return this.dbNameCardTableHelper.getNameCardMsgInfo();
    }

    public void updateNameCardMsg(NameCardMsgInfo info) {
        this.dbNameCardTableHelper.updateNameCardMsg(info);
    }

    public void updateCheckMsgInfo(String chkMsg, String unchkMsg, String unknownMsg) {
        this.dbNameCardTableHelper.updateCheckMsgInfo(chkMsg, unchkMsg, unknownMsg);
    }

    public NameCardCheckMsgInfo getCheckMsgInfo() {
        return this.dbNameCardTableHelper.getCheckMsgInfo();
    }

    public boolean insertChatVideo(ChatDownloadInfo info) {
        return this.dbChattingMessagesTableHelper.insertChatVideo(info);
    }

    public void deleteAllChattingRoomVideo(String roomId) {
        this.dbChattingMessagesTableHelper.deleteAllChattingRoomVideo(roomId);
    }

    /**
     * The index is a String here and in getDownloadFilepath, so both calls must be given the same
     * text form of an index to reach the same record.
     */
    public void updateDownloadPath(String index, String path) {
        this.dbChattingMessagesTableHelper.updateDownloadPath(index, path);
    }

    public String getDownloadFilepath(String index) {
        return this.dbChattingMessagesTableHelper.getDownloadFilepath(index);
    }

    public void insertNewCallInfo(CallRTCInfo callInfo) {
        this.dbCallInfoTableHelper.insertNewCallInfo(callInfo);
    }

    public ArrayList<CallRTCInfo> getCallInfoList() {
        return this.dbCallInfoTableHelper.getCallInfoList();
    }


    public void deleteOldCallInfo() {
        this.dbCallInfoTableHelper.deleteOldCallInfo();
    }

    /**
     * Resets the JSON-backed data in three steps. It first hands an empty string to each of the
     * seven single-slot writers: contacts, call record, call history, favorites, org groups, org
     * users and notices. It then deletes the chat, SMS and conference room lists, and finally
     * deletes all stored chat JSON data. Notice content, country info, message IDs and temporary
     * messages are not touched by this call.
     */
    public void initJSONDataTable() {
        insertNewContact("");
        insertNewCallRecord("");
        insertNewCallHistory("");
        insertNewFavorite("");
        insertNewOrgGroupList("");
        insertNewOrgUserList("");
        insertNewNoticeList("");

        // The room lists are removed with delete calls rather than rewritten, because their
        // writers take a room id, date and name instead of a single string.
        deleteAllChatRoomList();
        deleteAllSmsRoomList();
        deleteAllConferenceRoomList();

        // This step goes through the chat JSON helper rather than the JSON string helper, so the
        // reset spans two helpers.
        deleteAllChatData();
    }

    /**
     * Each insertNewX and getXFromDB pair below works on one slot of the JSON string helper; the
     * getter returns the stored value as a ManageAllContactInfo.JsonDBInputData.
     */
    public void insertNewContact(String inputString) {
        this.dbjSonStringDataTableHelper.insertNewContact(inputString);
    }

    public ManageAllContactInfo.JsonDBInputData getContactInfoFromDB() {
        return this.dbjSonStringDataTableHelper.getContactInfoFromDB();
    }

    public void insertNewCallRecord(String inputString) {
        this.dbjSonStringDataTableHelper.insertNewCallRecord(inputString);
    }

    public ManageAllContactInfo.JsonDBInputData getCallRecrodInfoFromDB() {
        return this.dbjSonStringDataTableHelper.getCallRecrodInfoFromDB();
    }

    public void insertNewCallHistory(String inputString) {
        this.dbjSonStringDataTableHelper.insertNewCallHistory(inputString);
    }

    public ManageAllContactInfo.JsonDBInputData getCallHistoryInfoFromDB() {
        return this.dbjSonStringDataTableHelper.getCallHistoryInfoFromDB();
    }

    public void insertNewFavorite(String inputString) {
        this.dbjSonStringDataTableHelper.insertNewFavorite(inputString);
    }

    public ManageAllContactInfo.JsonDBInputData getFavoriteInfoFromDB() {
        return this.dbjSonStringDataTableHelper.getFavoriteInfoFromDB();
    }

    public void insertNewOrgGroupList(String inputString) {
        this.dbjSonStringDataTableHelper.insertNewOrgGroupList(inputString);
    }

    public ManageAllContactInfo.JsonDBInputData getOrgGroupListInfoFromDB() {
        return this.dbjSonStringDataTableHelper.getOrgGroupListInfoFromDB();
    }

    public void insertNewOrgUserList(String inputString) {
        this.dbjSonStringDataTableHelper.insertNewOrgUserList(inputString);
    }

    public ManageAllContactInfo.JsonDBInputData getOrgUserListInfoFromDB() {
        return this.dbjSonStringDataTableHelper.getOrgUserListInfoFromDB();
    }

    public void insertNewNoticeList(String inputString) {
        this.dbjSonStringDataTableHelper.insertNewNoticeList(inputString);
    }

    public ManageAllContactInfo.JsonDBInputData getNoticeListInfoFromDB() {
        return this.dbjSonStringDataTableHelper.getNoticeListInfoFromDB();
    }

    /**
     * Notice bodies are written and read per noticeId, apart from the notice list slot written by
     * insertNewNoticeList.
     */
    public void insertOrUpdateNoticeContent(int noticeId, String noticeContent) {
        this.dbjSonStringDataTableHelper.insertOrUpdateNoticeContent(noticeId, noticeContent);
    }

    public ManageAllContactInfo.JsonDBInputData getNoticeContent(int noticeId) {
        return this.dbjSonStringDataTableHelper.getNoticeContent(noticeId);
    }

    public void deleteAllChatRoomList() {
        this.dbjSonStringDataTableHelper.deleteAllChatRoomList();
    }

    public void deleteChatRoomList(String roomId) {
        this.dbjSonStringDataTableHelper.deleteChatRoomList(roomId);
    }

    /**
     * The chat, SMS and conference room lists each offer the same four operations keyed by roomId.
     * Their getAll methods return a map from a String key to the stored data.
     */
    public void insertOrUpdateChatRoomList(String roomId, long regDate, String roomName) {
        this.dbjSonStringDataTableHelper.insertOrUpdateChatRoomList(roomId, regDate, roomName);
    }

    public HashMap<String, ManageAllContactInfo.JsonDBInputData> getAllChatRoomList() {
        return this.dbjSonStringDataTableHelper.getAllChatRoomList();
    }

    public void deleteAllSmsRoomList() {
        this.dbjSonStringDataTableHelper.deleteAllSmsRoomList();
    }

    public void deleteSmsRoomList(String roomId) {
        this.dbjSonStringDataTableHelper.deleteSmsRoomList(roomId);
    }

    public void insertOrUpdateSmsRoomList(String roomId, long regDate, String roomName) {
        this.dbjSonStringDataTableHelper.insertOrUpdateSmsRoomList(roomId, regDate, roomName);
    }

    public HashMap<String, ManageAllContactInfo.JsonDBInputData> getAllSmsRoomList() {
        return this.dbjSonStringDataTableHelper.getAllSmsRoomList();
    }

    public void deleteAllConferenceRoomList() {
        this.dbjSonStringDataTableHelper.deleteAllConferenceRoomList();
    }

    public void deleteConferenceRoomList(String roomId) {
        this.dbjSonStringDataTableHelper.deleteConferenceRoomList(roomId);
    }

    public void insertOrUpdateConferenceRoomList(String roomId, long regdate, String roomName) {
        this.dbjSonStringDataTableHelper.insertOrUpdateConferenceRoomList(roomId, regdate, roomName);
    }

    public HashMap<String, ManageAllContactInfo.JsonDBInputData> getAllConferenceRoomList() {
        return this.dbjSonStringDataTableHelper.getAllConferenceRoomList();
    }

    public void insertOrUpdateCountryInfo(String countryInfo) {
        this.dbjSonStringDataTableHelper.insertOrUpdateCountryInfo(countryInfo);
    }

    public ManageAllContactInfo.JsonDBInputData getCountryInfo() {
        return this.dbjSonStringDataTableHelper.getCountryInfo();
    }

    /**
     * These three methods forward to the message ID helper. That helper stamps each insert with
     * the current time, answers existence by counting matching rows and prunes rows older than
     * fourteen days.
     */
    public void insertNewMessageUUID(String messageId) {
        this.dbMessageKeyTableHelper.insertNewMessageUUID(messageId);
    }

    public void deleteOldMessageUUID() {
        this.dbMessageKeyTableHelper.deleteOldMessageUUID();
    }

    public boolean existedMessageUUID(String messageId) {
        return this.dbMessageKeyTableHelper.existedMessageUUID(messageId);
    }

    /**
     * The chatMessage argument selects which JSON text entry is stored, read or deleted.
     * deleteAllChatData clears every entry and is also called by initJSONDataTable.
     */
    public void insertChatJsonData(String chatMessage, String inputString) {
        this.dbChatJsonDataTableHelper.insertChatJsonData(chatMessage, inputString);
    }

    public String getChatJsonData(String chatMessage) {
        return this.dbChatJsonDataTableHelper.getChatJsonData(chatMessage);
    }

    public void deleteChatJsonData(String chatMessage) {
        this.dbChatJsonDataTableHelper.deleteChatJsonData(chatMessage);
    }

    public void deleteAllChatData() {
        this.dbChatJsonDataTableHelper.deleteAllChatData();
    }

    /**
     * Outbound limit data is reached only through update and get; no insert or delete is exposed
     * here.
     */
    public void updateOutBoundLimitInfo(OutBoundLimitInfo info) {
        this.dbOutBoundLimitHelper.updateOutBoundLimitInfo(info);
    }

    public OutBoundLimitInfo getOutBoundLimitInfo() {
        return this.dbOutBoundLimitHelper.getOutBoundLimitInfo();
    }

    /**
     * Temporary message text is kept per roomId: updateTempMsg writes it, getTempMessage reads it
     * and deleteChatTempMessage removes it.
     */
    public void updateTempMsg(String roomId, String msg) {
        this.dbChatMsgHelper.updateTempMsg(roomId, msg);
    }

    public String getTempMessage(String roomId) {
        return this.dbChatMsgHelper.getTempMessage(roomId);
    }

    public void deleteChatTempMessage(String roomId) {
        this.dbChatMsgHelper.deleteChatTempMessage(roomId);
    }

    /**
     * Busy messages can be listed, added one text at a time and removed by int id.
     */
    public ArrayList<CallBusyMessageInfo> getAllCallBusyMessageList() {
        return this.dbCallBusyMessageTableHelper.getAllCallBusyMessageList();
    }

    public long insertCallBusyMessage(String msg) {
        return this.dbCallBusyMessageTableHelper.insertCallBusyMessage(msg);
    }

    public void deleteCallBusyMessage(int id) {
        this.dbCallBusyMessageTableHelper.deleteCallBusyMessage(id);
    }

    /**
     * Home menu entries are read and inserted as whole lists, while update and single delete work
     * on one entry. deleteOneHomeMenu picks that entry by userNumber.
     */
    public List<HomeMenuModel> getHomeMenuList() {
        return this.dbHomeMenuHelper.getHomeMenuList();
    }

    public void deleteAllHomeMenu() {
        this.dbHomeMenuHelper.deleteAllHomeMenu();
    }

    public void deleteOneHomeMenu(String userNumber) {
        this.dbHomeMenuHelper.deleteOneHomeMenu(userNumber);
    }

    public void insertHomeMenuList(List<HomeMenuModel> homeMenuList) {
        this.dbHomeMenuHelper.insertHomeMenuList(homeMenuList);
    }

    public void updateHomeMenu(HomeMenuModel homeMenu) {
        this.dbHomeMenuHelper.updateHomeMenu(homeMenu);
    }

    /**
     * One call both adds and updates a user name entry, passing type and syncId through unchanged.
     * getUserNumberNameList reads the entries back as UserNumberName objects.
     */
    public void insertOrUpdateUserName(String userNumber, String userName, String type, String syncId) {
        this.dbUserNameSearchTableHelper.insertOrUpdateUserName(userNumber, userName, type, syncId);
    }

    public List<UserNumberName> getUserNumberNameList() {
        return this.dbUserNameSearchTableHelper.getUserNumberNameList();
    }

}
