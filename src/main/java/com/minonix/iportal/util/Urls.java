/*
 * Holds the client's per-deployment settings as mutable static state: sixteen integer feature
 * flags and a large set of endpoint URL strings. When the class loads, the static block copies the
 * CONFIGS row for TargetType into the flags and runs the matching branch to set the server base
 * addresses. It then calls reset(), which builds every endpoint by appending a fixed path to one
 * of those bases. init() can later replace the bases with values stored in preferences and calls
 * reset() again, so endpoint fields should be read after init() rather than copied early.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.util.SparseArray;

public class Urls {
    /**
     * Shared host for the branches that build several bases from one host string plus different
     * ports. Only those branches assign it, so it stays null for every other target, and nothing
     * outside the static block reads it.
     */
    private static String ip;
    
    /**
     * Initial values only: the static block overwrites all sixteen flags from the CONFIGS row for
     * TargetType during class loading. The fields are public and non-final, so other code can
     * change them afterwards, and neither reset() nor init() restores them.
     */
    public static int IndexCardType = 1;
    public static int IndexBarType = 1;
    public static int ContactShowType = 1;
    public static int RssShowType = 1;
    public static int NaviShowType = 1;
    public static int NewAppType = 0;
    public static int userRightBarType = 0;
    public static int AppItemHasDelete = 1;
    public static int UserNewMsgPage = 1;
    public static int NeedMsg = 1;
    public static int NeedWifiWidget = 1;
    public static int NeedContact = 1;
    public static int YiBan = 0;
    public static int Need_Suggest = 1;
    public static int LoginType = 0;
    public static int NanWaiTeacher = 1;
    /**
     * Starts at 0. The static block sets it to 5222, some target branches overwrite that, and
     * init() replaces it with the port parsed from the stored im_host value.
     */
    public static int URL_IM_XMPP_PORT;
    
    /**
     * Maps a TargetType key to a row of 16 flag values. Column order follows the assignments in
     * the static block, not the field declarations above: index 10 is NeedContact, 11 YiBan, 12
     * NeedWifiWidget, 13 LoginType, 14 Need_Suggest and 15 NanWaiTeacher. A row shorter than 16
     * entries makes the static block throw ArrayIndexOutOfBoundsException. Because this field is
     * declared above the static block, it is already filled when the block reads it.
     */
    public static SparseArray<int[]> CONFIGS = new SparseArray<int[]>() {
        private static final long serialVersionUID = -1603174736627610353L;

        {
            // 每行依次对应 IndexCardType ... NanWaiTeacher 的取值（顺序同静态块中的读取顺序）
            put(42, new int[] {0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0});
            put(32, new int[] {1, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1, 0, 1, 0, 1, 0});
            put(35, new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0});
            put(101, new int[] {1, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0});
            put(201, new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0});
            put(301, new int[] {1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0});
            put(401, new int[] {0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0});
            put(501, new int[] {1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 0});
            put(601, new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0});
            put(701, new int[] {1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0});
            // Only row with 1 in the YiBan column (index 11); every other row has 0 there.
            put(801, new int[] {1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1, 0});
            put(901, new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 0});
            // Only row whose LoginType column (index 13) holds 2; the other rows hold 0 or 1
            // there.
            put(111, new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 1, 2, 1, 0});
            put(121, new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0});
            put(131, new int[] {1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 0});
            put(141, new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0});
            put(151, new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0});
            put(161, new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0});
            put(171, new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0});
            put(181, new int[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0});
            // Row for the TargetType currently selected. Traced through the static block, it gives
            // IndexCardType 1, IndexBarType 1, ContactShowType 0, RssShowType 0, NaviShowType 0,
            // NewAppType 0, userRightBarType 0, AppItemHasDelete 1, UserNewMsgPage 1, NeedMsg 1,
            // NeedContact 1, YiBan 0, NeedWifiWidget 0, LoginType 0, Need_Suggest 0 and
            // NanWaiTeacher 1. It is the only row with 1 in the last column.
            put(191, new int[] {1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1});
        }
    };
    
    /**
     * Selects both the CONFIGS row and the static-block branch that sets the bases; reset() also
     * checks it for the 101 case. It must be a key in CONFIGS: SparseArray.get returns null for an
     * absent key, so config[0] would throw and the class would fail to initialize. A key that has
     * a row but no branch leaves the bases null, and reset() then yields strings starting with
     * "null". It is declared above the static block so it is set when that block runs.
     */
    public static int TargetType = 191;

    /**
     * Base addresses that reset() joins with fixed paths. Every branch sets them, and init() may
     * replace them from preferences. Assigning one later has no effect on the endpoint fields
     * until reset() runs again.
     */
    public static String URL_APP_STORE;
    /**
     * Set per branch but never rebuilt by reset() and never replaced by init(), so it always keeps
     * the address chosen at class load.
     */
    public static String URL_APP_INITCONFIG;
    public static String URL_MAKE_SERVER;
    public static String URL_PUB_SERVER;
    public static String URL_MIDS_SERVER;
    public static String URL_UCP_SERVER;
    public static String URL_IM_XMPP_IP;
    public static String URL_IM_SERVER;
    public static String URL_IDS_LOGIN;
    /**
     * Base for the contact, friend, group and user-attribute endpoints. Most branches copy
     * URL_MIDS_SERVER into it, some give it a separate address, and the 191 branch copies
     * URL_UCP_SERVER. init() replaces it only when a nonempty ucp_server_url is stored.
     */
    public static String URL_AB_SERVER;
    /**
     * Optional secure base. While it is null or empty, reset() builds the login, serial-login,
     * web-login and device-id endpoints from URL_MIDS_SERVER instead. Only some branches set it,
     * so it stays null for the others unless init() stores a value.
     */
    public static String URL_MIDS_SERVER_SSL;

    /**
     * Per-target port number assigned in every branch of the static block; init() and reset()
     * neither read nor change it.
     */
    public static int HTTPPORT;

    public static String Get_App_Valid_Code;
    /**
     * The Wifi endpoints below are absolute addresses assigned in reset() without any base. They
     * are the same for every TargetType and are not affected by init().
     */
    public static String Get_Wifi_Recharge;
    public static String Get_Wifi_Acct;
    public static String Get_Wifi_Bill;
    public static String Wifi_Login;
    public static String Wifi_Logout;
    public static String Wifi_State;

    /**
     * reset() uses the login16 path for TargetType 101 and login18_9 for every other target. In
     * both cases it takes URL_MIDS_SERVER_SSL as the base when that is nonempty.
     */
    public static String MI_Login_URL;
    /**
     * web登陆
     */
    public static String MI_LOGIN_URL_WEB;

    /**
     * Versioned the same way as MI_Login_URL (serialNoLogin16 for 101, serialNoLogin18_9
     * otherwise), and it also prefers the secure base.
     */
    public static String Serial_Login;
    /**
     * Always built on the plain URL_MIDS_SERVER, even when a secure base exists.
     */
    public static String SERIAL_VITIATEDEVICE;
    /**
     * Built on URL_IM_SERVER rather than on a MIDS base, unlike the other device endpoints.
     */
    public static String SERIAL_UNBINDDEVICE;

    public static String Get_Logined_User_URL;

    /**
     * Built on URL_AB_SERVER, like the user, friend and group endpoints that follow.
     */
    public static String RemoteContactSearch;

    public static String Update_User_Phone_URL;

    public static String Update_User_Photo_URL;

    public static String Get_Dept_User_URL;

    public static String Check_Dept_User_URL;

    /**
     * Site and article listing endpoints built on URL_PUB_SERVER.
     */
    public static String Default_Site_URL;

    public static String Default_HomePageArticle_URL;

    /**
     * Add, list, cancel and check of favorites use URL_APP_STORE, while MyFavorite_Detail_Url
     * below is built on URL_PUB_SERVER.
     */
    public static String Add_MyFavorite_URL;

    public static String Get_MyFavorite_URL;

    public static String Delete_MyFavorite_URL;

    public static String MyFavorite_Detail_Url;

    public static String MyFavorite_IsFavor_Url;

    public static String Site_URL;

    public static String Article_Site_URL;

    /**
     * Resolves to exactly the same string as ColumnByParentId_URL after reset(); only the field
     * name differs.
     */
    public static String ColumnBySiteId_URL;

    public static String ColumnByParentId_URL;

    public static String ArticlesByColumnId_URL;

    public static String CommentsByArticleId_URL;

    public static String AppsCommentsByArticleId_URL;

    public static String CreateCommentByArticleId_URL;

    public static String CreateCommentNoUserByArticleId_URL;

    public static String CreateFeedBack_URL;

    /**
     * Fetches article content for editing from URL_MAKE_SERVER, the same base as create, update,
     * delete and state change.
     */
    public static String GetArticleById_URL;

    /**
     * Department and user listings for contacts come from URL_PUB_SERVER, not from URL_AB_SERVER.
     */
    public static String GetContacts_URL;

    public static String GetSubContacts_URL;

    public static String GetContactUsers_URL;

    /**
     * Navigation list, add and delete endpoints use URL_APP_STORE; GetSysNavigationRss_URL points
     * at the anonymous listing path.
     */
    public static String GetNavigationRss_URL;

    public static String GetSysNavigationRss_URL;

    public static String AddNavigationRss_URL;

    public static String DeleteNavigationRss_URL;

    public static String GetRssColumnsFirstNew_URL;

    public static String GetRssColumnsNews_URL;

    public static String GetSubFoldersAndArticlessByFolderId_URL;

    public static String CreateArticle_URL;

    public static String UpdateArticle_URL;

    public static String DeleteArticle_URL;

    /**
     * Built on URL_UCP_SERVER, the base used only by the group-send endpoints.
     * QueryGroupMessage_URL is assigned the identical string.
     */
    public static String GroupSend_URL;

    /**
     * 历史群发消息
     */
    public static String QueryGroupMessage_URL;

    /**
     * Friend-group management endpoints built on URL_AB_SERVER.
     */
    public static String AddGroup_URL;

    public static String DeleteGroup_URL;

    public static String DeleteGroups_URL;

    public static String DeleteFriend_URL;

    public static String MoveFriend_URL;

    public static String UpdateArticleState_URL;

    public static String MyApp_App_URL;

    public static String Query_Apps_URL;

    public static String Query_Apps_Like_URL;

    public static String Query_Index_App_URL;

    public static String Query_Category_ReApp_URL;

    /**
     * The Anony variants use separate anonymous paths on URL_APP_STORE, parallel to the four
     * signed-in app query fields above.
     */
    public static String Query_Apps_Anony_URL;

    public static String Query_Apps_Like_Anony_URL;

    public static String Query_Index_App_Anony_URL;

    public static String Query_Category_ReApp_Anony_URL;

    public static String Query_App_Category_URL;

    public static String Query_AppDetails_URL;

    public static String Install_App_URL;

    /**
     * This field and Secret_CheckForUpdate_App_URL point to different paths (checkUpdate20 and
     * checkUpdate) on the same base.
     */
    public static String CheckForUpdate_App_URL;

    public static String Secret_CheckForUpdate_App_URL;

    public static String CommentAndRank_App_URL;

    /**
     * Holds the same string as QueryRecAndUserSub_URL after reset().
     */
    public static String Query_Column_Rss_URL;

    public static String Sort_Navigation_Rss_URL;

    public static String Get_App_Component_URL;

    public static String Query_Friend_List_URL;

    public static String Query_User_By_Id_URL;

    public static String Update_Friend_By_Id_URL;

    public static String Check_Friend_By_Id_URL;

    /**
     * Default-install app lists, signed-in and anonymous, both on the 19_4 paths of URL_APP_STORE.
     */
    public static String Get_Default_App_URL;

    public static String Get_Default_App_Anony_URL;

    public static String UpdateSysRssColumns_URL;

    public static String QueryRecAndUserSub_URL;

    public static String CancelUserSub_URL;

    public static String AddUserSub_URL;

    public static String Save_Vistit_Statistic_URL;

    public static String Save_User_Mobile_URL;

    /**
     * Holds the same string as CancelUserSub_URL after reset().
     */
    public static String Cancel_UserSubscription_ByColumn;

    public static String CheckBlack_URL;

    /**
     * 获取联系人头像
     */
    public static String ParseUserPhoto_URL;

    /**
     * 更新分组名称
     */
    public static String Update_Group_Name_URL;

    /**
     * 把人移动出黑名单
     */
    public static String Move_Friend_From_Blacklist;

    /**
     * 把人移动组
     */
    public static String AdjustFriendGroup_URL;

    /**
     * Error-log path on URL_APP_STORE; Submit_Error_Log_Url uses a different path on the same
     * base.
     */
    public static String SaveErrorLog_URL;

    /**
     * 获取已经常用联系人
     */
    public static String FavoriteContacts_URL;

    /**
     * 获取角色的部门信息
     */
    public static String RoleDepartment_URL;

    /**
     * 获取最近联系人
     */
    public static String RecentContacts_URL;

    /**
     * 查询组织部门用户
     */
    public static String FetchOrgUser_URL;

    /**
     * 获取组织结构
     */
    public static String FetchOrg17_5_Url;

    /**
     * 获取用户结构
     */
    public static String FetchUser17_5_Url;

    /**
     * 获取用户通道
     */
    public static String FetchPerChannel_URL;

    /**
     * 查询群发联系人
     */
    public static String QueryOrgUser_URL;

    /**
     * 更新自定义属性
     */
    public static String UpdateUserAttribute_URL;

    /**
     * 查询更新所有的权限
     */
    public static String FindUserAttributeAuth_URL;

    /**
     * 查询自己个人属性
     */
    public static String FindUserAttribute_URL;

    /**
     * 查询展示的权限
     */
    public static String ShowUserAttribute_URL;

    /**
     * 编辑短号
     */
    public static String Update_User_Short_Num_URL;

    /**
     * 添加备注
     */
    public static String AddUserRemark_URL;

    /**
     * 删除自定义权限项目
     */
    public static String DeleteSelfDefinAttributeType_URL;

    /**
     * 索要权限
     */
    public static String AddUserSelfDefinAttribute_URL;

    /**
     * 删除自定义权限
     */
    public static String DeleteUserSelfDefinAttribute_URL;

    /**
     * 查询绑定设备
     */
    public static String QueryUserDevice_URL;

    /**
     * 删除设备
     */
    public static String DeleteUserDevice_URL;

    /**
     * 获取头像，名字展示方式
     */
    public static String ShowNormalHeader_Url;

    /**
     * 获取头像名字的另一种展示方式
     */
    public static String ShowHeaderIcon_Url;

    /**
     * 验证在线应用是否存在
     */
    public static String CheckAppExist_Url;

    /**
     * 打开应用的统计接口
     */
    public static String Open_App_Method_Url;

    /**
     * 提交错误日志
     */
    public static String Submit_Error_Log_Url;

    /**
     * 未验证提交错误日志
     */
    public static String Submit_Error_Log_Anony_Url;

    /**
     * 获取错误日志验证码
     */
    public static String Get_Error_Log_ValidCode_Url;

    /**
     * 获取最新应用
     */
    public static String Query_New_Apps;

    /**
     * 获取子栏目文章
     */
    public static String Query_SubColumn_Article;

    /**
     * Like the login endpoints, prefers URL_MIDS_SERVER_SSL when it is nonempty.
     */
    public static String Get_Mobile_Md5_Id;

    /**
     * Built on URL_APP_STORE, unlike the fixed Wifi addresses above.
     */
    public static String WIFI_SIGNATURE;

    public static String      GET_APP_POPUPBOX_URL;
    /**
     * 获取用户接收配置
     */
    public static String      Get_Receive_Message_Config;

    /**
     * 获取消息列表
     */
    public static String QUERY_MSG_LIST_URL;
    /**
     * 获取会话列表和消息数量
     */
    public static String QUERY_SESSION_LIST_URL;
    /**
     * 获取消息未读总数
     */
    public static String QUERY_MSG_UNREAD_URL;
    /**
     * 删除消息
     */
    public static String DELETE_MSG_URL;
    /**
     * 删除会话
     */
    public static String DELETE_SESSION_URL;
    /**
     * 设置会话全部已读
     */
    public static String SET_SESSION_READ_URL;
    /**文件IM 消息文件上传*/
    public static String MSG_FILE_UPLOAD_URL;
    /**文件IM 消息文件上传校验*/
    public static String MSG_CHECK_FILE_URL;
    /**文件IM 消息文件二次上传*/
    public static String MSG_FILE_SECOND_UPLOAD_URL;
    /**文件IM 文件获取*/
    public static String GET_RESOURCE_URL;
    /**文件IM 文件缩略图获取*/
    public static String GET_RESOURCE_THUMB_URL;
    /**文件IM 消息文件列表获取*/
    public static String GET_MESSAGE_BOX_URL;
    /**文件IM 文档信息获取*/
    public static String QUERY_DOCUMENT_COUNT_URL;

    /**
     * Built on URL_IM_SERVER. All file, notice, album and group fields below use the same base
     * under /im or /im/group.
     */
    public static String QUERY_DOCUMENT_LIST_URL;
    /**文件IM 群通知*/
    public static String GROUP_CREATE_NOTICE_URL;
    public static String GROUP_QUERY_NOTICE_COUNT_URL;
    public static String GROUP_QUERY_NOTICE_LIST_URL;
    public static String GROUP_QUERY_NOTICE_DETAIL_URL;
    public static String GROUP_DELETE_NOTICE_URL;
    public static String GROUP_EDIT_NOTICE_URL;
    public static String GROUP_QUERY_NOTICE_READER_STATUS_URL;
    public static String GROUP_QUERY_NOTICE_READERS_URL;
    public static String GROUP_QUERY_NOTICE_UNREADERS_URL;
    public static String GROUP_WARN_UNREADERS_URL;
    /**文件IM 群文件*/
    public static String GROUP_QUERY_FILE_COUNT_URL;
    public static String GROUP_QUERY_FILE_LIST_URL;
    public static String GROUP_DELETE_FILE_URL;
    /**文件IM 群相册*/
    public static String GROUP_CREATE_ALBUM_URL;
    public static String GROUP_QUERY_ALBUM_URL;
    public static String GROUP_DELETE_ALBUM_URL;
    public static String GROUP_EDIT_ALBUM_URL;
    public static String GROUP_CREATE_ALBUM_PHOTO_URL;
    public static String GROUP_EDIT_ALBUM_COVER_URL;
    public static String GROUP_QUERY_ALBUM_PHOTO_URL;
    public static String GROUP_DELETE_ALBUM_PHOTO_URL;
    /**文件IM 群信息*/
    public static String GROUP_QUERY_LIST_URL;
    public static String GROUP_UPDATE_ICON_URL;
    public static String GROUP_QUERY_MEMBER_COUNT_URL;
    public static String GROUP_QUERY_MEMBER_URL;
    public static String GROUP_SET_ADMINISTRATOR_URL;
    /**
     * Per-user group message settings, updated and read through updateUserConfig and getUserConfig
     * on the group path.
     */
    public static String GROUP_UPDATE_MSG_CONFIG;
    public static String GROUP_GET_MSG_CONFIG;

    /**新个人二维码地址*/
    public static String PERSON_QRCODE_CONTENT;
    /**群组新标记*/
    public static String GROUP_QUERY_NEW_MARK;

    /**
     * 配置免打扰
     */
    public static String SET_USER_DISTURB_CONFIG;
    /**
     * 获取免打扰
     */
    public static String GET_USER_DISTURB_CONFIG;
    /**
     * 获取消息配置
     */
    public static String GET_MSG_CONFIG;
    /**
     * 配置推送-只接受好友消息
     */
    public static String SET_ONLY_RECEIVE_FRIEND_MSG_URL;
    /**
     * 配置推送-推送是否开启
     */
    public static String SET_IS_RECEIVE_PUSH_MSG_URL;
    /**
     * 配置推送-是否语音报警
     */
    public static String SET_PUSH_IS_VOICE_ALERT_URL;

    /**获取邮箱绑定信息**/
    public static String GET_EMAIL_WARN_URL;
    /**保存邮箱绑定信息**/
    public static String SAVE_EMAIL_WARN_URL;

    static {
        // Runs once when the class loads, after all field initializers above. If TargetType has no
        // CONFIGS entry, get returns null and the next line throws NullPointerException. That
        // surfaces as ExceptionInInitializerError and leaves Urls unusable.
        int[] config = CONFIGS.get(TargetType);

        // Copies the row column by column; for TargetType 191, IndexCardType becomes 1 and
        // ContactShowType becomes 0.
        IndexCardType = config[0];
        IndexBarType = config[1];
        ContactShowType = config[2];
        RssShowType = config[3];
        NaviShowType = config[4];
        NewAppType = config[5];
        userRightBarType = config[6];
        AppItemHasDelete = config[7];
        UserNewMsgPage = config[8];
        NeedMsg = config[9];
        // Index 10 goes to NeedContact and index 12 to NeedWifiWidget, the reverse of their
        // declaration order. A new row must follow this mapping, not the field list.
        NeedContact = config[10];
        YiBan = config[11];
        NeedWifiWidget = config[12];
        LoginType = config[13];
        Need_Suggest = config[14];
        NanWaiTeacher = config[15];

        // Default set before the branches, so a branch that omits URL_IM_XMPP_PORT still gets
        // 5222. The 42, 32, 35 and 901 branches override it.
        URL_IM_XMPP_PORT = 5222;

        // Each branch sets the base addresses for one deployment, and any field a branch leaves
        // out stays null. For example, URL_MIDS_SERVER_SSL is set only by the 401, 131, 141, 151,
        // 161, 171 and 181 branches.
        if (TargetType == 42) {
            ip = "203.0.113.10";
            URL_APP_STORE = "http://" + ip + ":4290";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 4222;
            URL_MAKE_SERVER = "http://" + ip + ":4280";
            URL_PUB_SERVER = "http://" + ip + ":4280";
            URL_MIDS_SERVER = "http://" + ip + ":4281";
            URL_UCP_SERVER = "http://" + ip + ":4281";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":4201";
            // Written as a literal rather than built from ip, so changing ip alone does not move
            // the login address.
            URL_IDS_LOGIN = "http://203.0.113.10:4282/cas/login";
            // Copies the current string of URL_MIDS_SERVER. Reassigning URL_MIDS_SERVER later does
            // not update URL_AB_SERVER.
            URL_AB_SERVER = URL_MIDS_SERVER;

            HTTPPORT = 7830;
        } else if (TargetType == 32) {
            ip = "203.0.113.10";
            URL_APP_STORE = "http://" + ip + ":3290";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 3222;
            URL_MAKE_SERVER = "http://" + ip + ":3280";
            URL_PUB_SERVER = "http://" + ip + ":3280";
            URL_MIDS_SERVER = "http://" + ip + ":3281";
            URL_UCP_SERVER = "http://" + ip + ":3281";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":3201";
            URL_IDS_LOGIN = "http://203.0.113.10:3282/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;

            HTTPPORT = 7835;
        } else if (TargetType == 35) {
            ip = "203.0.113.10";
            URL_APP_STORE = "http://" + ip + ":3590";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 3522;
            URL_MAKE_SERVER = "http://" + ip + ":3580";
            URL_PUB_SERVER = "http://" + ip + ":3580";
            URL_MIDS_SERVER = "http://" + ip + ":3581";
            URL_UCP_SERVER = "http://" + ip + ":3581";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":3501";
            URL_IDS_LOGIN = "http://203.0.113.10:3582/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;

            HTTPPORT = 7829;
        } else if (TargetType == 101) {
            URL_APP_STORE = "http://m.school-a.example:80"; // 应用商店地址
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://203.0.113.20:82";
            URL_PUB_SERVER = "http://203.0.113.20:80";
            URL_MIDS_SERVER = "http://mids.school-a.example";
            URL_UCP_SERVER = "http://mids.school-a.example";
            URL_IM_XMPP_IP = "203.0.113.21";
            URL_IM_SERVER = "http://203.0.113.21";
            URL_IDS_LOGIN = "http://m.school-a.example:8080/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;

            HTTPPORT = 7831;
        } else if (TargetType == 201) {
            URL_APP_STORE = "http://m.school-b.example"; // 应用商店地址
            // Written out in full instead of derived from URL_APP_STORE, but equal to
            // URL_APP_STORE plus the usual init-config path.
            URL_APP_INITCONFIG = "http://m.school-b.example/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://webplus.school-b.example";
            URL_PUB_SERVER = "http://mobile3.school-b.example";
            URL_MIDS_SERVER = "http://mobile4.school-b.example";
            URL_UCP_SERVER = "http://ucp.school-b.example";
            URL_IM_XMPP_IP = "mobile2.school-b.example";
            URL_IM_SERVER = "http://mobile2.school-b.example";
            // Holds several login addresses in one string, separated by '|'; the 301 and 111
            // branches use the same form.
            URL_IDS_LOGIN = "http://ids1.school-b.example:80/amserver/UI/Login|http://ids.school-b.example:80/amserver/UI/Login|http://ids2.school-b.example:80/amserver/UI/Login";
            // One of the branches where URL_AB_SERVER gets its own host instead of copying
            // URL_MIDS_SERVER.
            URL_AB_SERVER = "http://ucpsrv.school-b.example";
            HTTPPORT = 7833;
        } else if (TargetType == 301) {
            URL_APP_STORE = "http://m1.school-c.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://m3.school-c.example";
            URL_PUB_SERVER = "http://m3.school-c.example";
            URL_MIDS_SERVER = "http://m4.school-c.example";
            URL_UCP_SERVER = "http://m4.school-c.example";
            URL_IM_XMPP_IP = "m2.school-c.example";
            URL_IM_SERVER = "http://m2.school-c.example";
            URL_IDS_LOGIN = "https://uis1.school-c.example:443/amserver/UI/Login|https://uis2.school-c.example/amserver/UI/Login";
            URL_AB_SERVER = URL_MIDS_SERVER;

            HTTPPORT = 7834;
        } else if (TargetType == 401) {
            URL_APP_STORE = "http://app.school-d.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://webplus.school-d.example/";
            URL_PUB_SERVER = "http://mobile3.school-d.example";
            URL_MIDS_SERVER = "http://mobile4.school-d.example";
            URL_UCP_SERVER = "http://mucp.school-d.example";
            URL_IM_XMPP_IP = "mobile2.school-d.example";
            URL_IM_SERVER = "http://mobile2.school-d.example";
            URL_IDS_LOGIN = "http://cas.school-d.example/authserver/login";
            // With this set, reset() builds the login, serial-login, web-login and device-id
            // endpoints on the secure base. Every other MIDS endpoint stays on the plain base.
            URL_MIDS_SERVER_SSL = "https://mobile4.school-d.example";
            URL_AB_SERVER = URL_MIDS_SERVER;

            HTTPPORT = 7835;

        } else if (TargetType == 501) {
            URL_APP_STORE = "http://mobile.school-e.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://mobile2.school-e.example:82";
            URL_PUB_SERVER = "http://mobile2.school-e.example:82";
            URL_MIDS_SERVER = "http://mobile3.school-e.example:83";
            URL_UCP_SERVER = "http://mobile3.school-e.example:83";
            URL_IM_XMPP_IP = "mobile1.school-e.example";
            URL_IM_SERVER = "http://mobile1.school-e.example:81";
            URL_IDS_LOGIN = "http://mobile3.school-e.example:8282/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;

            HTTPPORT = 7836;
        } else if (TargetType == 601) {
            URL_APP_STORE = "http://mc.school-f.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://webplus.school-f.example";
            URL_PUB_SERVER = "http://mc3.school-f.example";
            URL_MIDS_SERVER = "http://mc4.school-f.example";
            URL_UCP_SERVER = "http://mc4.school-f.example";
            URL_IM_XMPP_IP = "mc2.school-f.example";
            URL_IM_SERVER = "http://mc2.school-f.example";
            URL_IDS_LOGIN = "http://ids.school-f.example/authserver/login";
            URL_AB_SERVER = URL_MIDS_SERVER;

            HTTPPORT = 7837;
        } else if (TargetType == 701) {
            URL_APP_STORE = "http://m.school-g.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://m3.school-g.example";
            URL_PUB_SERVER = "http://m3.school-g.example";
            URL_MIDS_SERVER = "http://m4.school-g.example";
            URL_UCP_SERVER = "http://m4.school-g.example";
            URL_IM_XMPP_IP = "m2.school-g.example";
            URL_IM_SERVER = "http://m2.school-g.example";
            URL_IDS_LOGIN = "http://m4.school-g.example:8088/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;

            HTTPPORT = 7838;
        } else if (TargetType == 801) {
            URL_APP_STORE = "http://mobile.school-h.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://mnews.school-h.example:8090";
            URL_PUB_SERVER = "http://mnews.school-h.example";
            URL_MIDS_SERVER = "https://mids.school-h.example";
            URL_UCP_SERVER = "http://mucp.school-h.example";
            URL_IM_XMPP_IP = "mab.school-h.example";
            URL_IM_SERVER = "http://mab.school-h.example";
            URL_IDS_LOGIN = "http://mids.school-h.example:8090/cas/login";
            URL_AB_SERVER = "http://mab.school-h.example:8090";

            HTTPPORT = 7839;
        } else if (TargetType == 901) {
            ip = "203.0.113.10";
            URL_APP_STORE = "http://" + ip + ":3590";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 3522;
            // Make and publish bases share the app-store port 3590 here, while the 35 branch uses
            // 3580 for them.
            URL_MAKE_SERVER = "http://" + ip + ":3590";
            URL_PUB_SERVER = "http://" + ip + ":3590";
            URL_MIDS_SERVER = "http://" + ip + ":3581";
            URL_UCP_SERVER = "http://" + ip + ":3581";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":3501";
            URL_IDS_LOGIN = "http://203.0.113.10:3582/cas/login";
            URL_AB_SERVER = URL_MIDS_SERVER;

            HTTPPORT = 7840;
        } else if (TargetType == 111) {
            URL_APP_STORE = "http://mm.school-i.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://webplus.school-i.example";
            URL_PUB_SERVER = "http://mnews.school-i.example";
            URL_MIDS_SERVER = "http://mids.school-i.example";
            URL_UCP_SERVER = "http://mucp.school-i.example";
            URL_IM_XMPP_IP = "mimx.school-i.example";
            URL_IM_SERVER = "http://mim.school-i.example";
            URL_IDS_LOGIN = "http://cer.school-i.example:80/amserver/UI/Login|http://cer.school-i.example/amserver/UI/Login";
            URL_AB_SERVER = "http://mab.school-i.example";

            HTTPPORT = 7841;
        } else if (TargetType == 121) {
            URL_APP_STORE = "http://203.0.113.30:8086"; // 应用商店地址
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://203.0.113.31";
            URL_PUB_SERVER = "http://203.0.113.32";
            URL_MIDS_SERVER = "http://203.0.113.33:8088";
            URL_UCP_SERVER = "http://203.0.113.30:8083";
            URL_IM_XMPP_IP = "203.0.113.30";
            URL_IM_SERVER = "http://203.0.113.30:8087";
            URL_IDS_LOGIN = "http://203.0.113.30:8081/cas/login";
            URL_AB_SERVER = "http://203.0.113.33:8088";

            HTTPPORT = 7842;
        } else if (TargetType == 131) {
            URL_APP_STORE = "http://s.school-j.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_MAKE_SERVER = "http://snsnews.school-j.example";
            URL_PUB_SERVER = "http://snsnews.school-j.example";
            URL_IM_XMPP_IP = "snsmsg.school-j.example";
            URL_IM_XMPP_PORT = 5222;
            URL_MIDS_SERVER = "http://snsapp.school-j.example/mids";
            URL_UCP_SERVER = "http://snsmsg.school-j.example";
            URL_IM_SERVER = "http://snsmsg.school-j.example";

            URL_IDS_LOGIN = "http://snsapp.school-j.example/cas/login";
            URL_AB_SERVER = "http://snsmsg.school-j.example";
            URL_MIDS_SERVER_SSL = "https://snsapp.school-j.example";

            HTTPPORT = 7843;
        } else if (TargetType == 141) {
            URL_APP_STORE = "http://m.school-k.example";
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_MAKE_SERVER = "http://203.0.113.40";
            URL_PUB_SERVER = "http://mnews.school-k.example";
            URL_IM_XMPP_IP = "mim.school-k.example";
            URL_IM_XMPP_PORT = 5222;
            URL_MIDS_SERVER = "http://mids.school-k.example";
            URL_UCP_SERVER = "http://mucp.school-k.example";
            URL_IM_SERVER = "http://mim.school-k.example";
            URL_IDS_LOGIN = "http://mids.school-k.example/cas/login";
            URL_AB_SERVER = "http://mab.school-k.example";
            URL_MIDS_SERVER_SSL = "https://mids.school-k.example";

            HTTPPORT = 7844;
        } else if (TargetType == 151) {
            URL_APP_STORE = "http://m.school-l.example:8081"; // 应用商店地址
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_MAKE_SERVER = "http://m.school-l.example:8080";
            URL_PUB_SERVER = "http://m.school-l.example:8080";
            URL_IM_XMPP_IP = "m.school-l.example";
            URL_IM_XMPP_PORT = 5222;
            URL_IM_SERVER = "http://m.school-l.example:8084";
            URL_MIDS_SERVER = "http://m.school-l.example:8085";
            // Empty rather than null; reset() treats both the same way, so the login paths for
            // this target use URL_MIDS_SERVER on port 8085.
            URL_MIDS_SERVER_SSL = "";
            URL_IDS_LOGIN = "http://ids.school-l.example:80/amserver/UI/Login";
            URL_UCP_SERVER = "http://m.school-l.example:8085";
            URL_AB_SERVER = "http://m.school-l.example:8085";

            HTTPPORT = 7844;

        } else if (TargetType == 161) {
            URL_APP_STORE = "http://mob.school-m.example:80"; // 应用商店地址
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_MAKE_SERVER = "http://203.0.113.50";
            URL_PUB_SERVER = "http://mob.school-m.example:8080";
            URL_IM_XMPP_IP = "mobile.school-m.example";
            URL_IM_XMPP_PORT = 5222;
            URL_IM_SERVER = "http://mobile.school-m.example:8090";
            URL_MIDS_SERVER = "http://mobile.school-m.example:80";
            URL_MIDS_SERVER_SSL = "https://mobile.school-m.example";
            URL_IDS_LOGIN = "http://ids.school-m.example:80/amserver/UI/Login";
            URL_UCP_SERVER = "http://mobile.school-m.example:8091";
            URL_AB_SERVER = "http://mobile.school-m.example:8080";

            HTTPPORT = 7845;

        } else if (TargetType == 171) {
            URL_APP_STORE = "http://mobile.school-n.example"; // 应用商店地址
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_MAKE_SERVER = "http://203.0.113.60";
            URL_PUB_SERVER = "http://mnews.school-n.example";
            URL_IM_XMPP_IP = "mim.school-n.example";
            URL_IM_XMPP_PORT = 5222;
            URL_IM_SERVER = "http://mim.school-n.example:81";
            URL_MIDS_SERVER = "http://mids.school-n.example";
            URL_MIDS_SERVER_SSL = "https://mids.school-n.example";
            URL_IDS_LOGIN = "http://is.school-n.example/amserver/UI/Login";
            URL_UCP_SERVER = "http://mucp.school-n.example:83";
            URL_AB_SERVER = "http://mab.school-n.example:81";

            HTTPPORT = 7848;
        } else if (TargetType == 181) {
            URL_APP_STORE = "http://mobile.school-n.example"; // 应用商店地址
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig.mo";
            URL_MAKE_SERVER = "http://203.0.113.60";
            URL_PUB_SERVER = "http://mnews.school-n.example:82";
            URL_IM_XMPP_IP = "mim.school-n.example";
            URL_IM_XMPP_PORT = 5222;
            URL_IM_SERVER = "http://mim.school-n.example:81";
            URL_MIDS_SERVER = "http://mids.school-n.example";
            URL_MIDS_SERVER_SSL = "https://mids.school-n.example";
            URL_IDS_LOGIN = "http://is.school-n.example/amserver/UI/Login";
            URL_UCP_SERVER = "http://mucp.school-n.example:83";
            URL_AB_SERVER = "http://mab.school-n.example:81";

            HTTPPORT = 7849;
        } else if (TargetType == 191) {
            ip = "m.school-o.example";
            URL_APP_STORE = "http://" + ip + ":9050"; // 应用商店地址
            // Only branch that points URL_APP_INITCONFIG at initClientConfig21_1.mo instead of
            // initClientConfig.mo.
            URL_APP_INITCONFIG = URL_APP_STORE + "/mobile/initClientConfig21_1.mo";
            URL_IM_XMPP_PORT = 5222;
            URL_MAKE_SERVER = "http://www.school-o.example";
            URL_PUB_SERVER = "http://" + ip + ":9010";
            URL_MIDS_SERVER = "http://" + ip + ":9040";
            // This branch never sets URL_MIDS_SERVER_SSL, so reset() builds MI_Login_URL as the
            // port 9040 MIDS base plus /_ids_mobile/login18_9.
            URL_UCP_SERVER = "http://" + ip + ":8080";
            URL_IM_XMPP_IP = ip;
            URL_IM_SERVER = "http://" + ip + ":9000";
            URL_IDS_LOGIN = "http://m.school-o.example:9020/cas/login";
            // Copies URL_UCP_SERVER rather than URL_MIDS_SERVER, so contact and friend endpoints
            // for this target go to the port 8080 base.
            URL_AB_SERVER = URL_UCP_SERVER;

            HTTPPORT = 7850;

        }
        // Must run after the branch so that every endpoint string is built from the bases just
        // assigned. The flags copied above affect it only through TargetType.
        reset();
    }

    /**
     * 通过sharepreference的基础参数创建url
     */
    public static void init() {
        // Overrides the compiled bases with values stored under system preference keys, then
        // rebuilds the endpoints. The flags, HTTPPORT and URL_APP_INITCONFIG stay as the static
        // block set them. It needs the context from SeuMobileUtil.getContext() to reach
        // PreferenceUtil.
        Context ctx = SeuMobileUtil.getContext();
        String tempHost = PreferenceUtil.getInstance(ctx).queryPersistSysString("host");
        // The stored host acts as the switch. When it is null or empty, nothing is replaced and
        // reset() is not called, so all endpoints keep their compiled values.
        if (tempHost != null && tempHost.length() != 0) {
            // Each key is read again from PreferenceUtil; for host this returns the same value
            // just tested as tempHost.
            URL_MAKE_SERVER = PreferenceUtil.getInstance(ctx).queryPersistSysString("host");
            URL_MIDS_SERVER = PreferenceUtil.getInstance(ctx).queryPersistSysString("mi_host");
            // imurl 和 import
            URL_IM_XMPP_IP = PreferenceUtil.getInstance(ctx).queryPersistSysString("im_host");
            // The stored im_host must have the form host:port; for a value like host:5222, split
            // gives [host, 5222], so the port becomes 5222. Without a colon, array[1] does not
            // exist and this throws, and a non-numeric port makes parseInt throw
            // NumberFormatException. Either way the bases assigned above are already replaced and
            // reset() is not reached.
            String[] array = URL_IM_XMPP_IP.split(":");
            URL_IM_XMPP_PORT = Integer.parseInt(array[1]);
            // Must follow the port parse, because it overwrites the combined host:port value that
            // the split read.
            URL_IM_XMPP_IP = array[0];
            URL_IM_SERVER = PreferenceUtil.getInstance(ctx).queryPersistSysString("im_server");
            // ids_login
            URL_IDS_LOGIN = PreferenceUtil.getInstance(ctx).queryPersistSysString("loginUrlPrefix");
            // mids_ssl
            URL_MIDS_SERVER_SSL = PreferenceUtil.getInstance(ctx).queryPersistSysString("mi_sll");
            // iportal和ucpurl
            URL_APP_STORE = PreferenceUtil.getInstance(ctx).queryPersistSysString("app_url");
            // Read before the fallbacks below, which test it for an empty string.
            URL_UCP_SERVER = PreferenceUtil.getInstance(ctx).queryPersistSysString("ucp_url");
            // pub地址
            URL_PUB_SERVER = PreferenceUtil.getInstance(ctx).queryPersistSysString("publishServerUrl");
            // ucp地址
            String ucpServerUrl = PreferenceUtil.getInstance(ctx).queryPersistSysString("ucp_server_url");
            // Unlike the other keys, ucp_server_url replaces URL_AB_SERVER only when nonempty.
            // Otherwise URL_AB_SERVER keeps its compiled value even though the bases around it
            // were replaced.
            if (ucpServerUrl != null && ucpServerUrl.length() > 0) {
                URL_AB_SERVER = ucpServerUrl;
            }
            // An empty stored ucp_url falls back to the MIDS base. For example, with mi_host set
            // and ucp_url stored as "", the group-send endpoints go to the MIDS host.
            if (URL_UCP_SERVER.equals("")) {
                URL_UCP_SERVER = URL_MIDS_SERVER;
            }
            // An empty publishServerUrl falls back to the host value, so the site, column and
            // article endpoints use the make server.
            if (URL_PUB_SERVER.equals("")) {
                URL_PUB_SERVER = URL_MAKE_SERVER;
            }
            // Rebuilds every endpoint from the new bases. Any endpoint string copied before this
            // call still holds the old address, so callers must read the fields again.
            reset();
        }
    }

    /**
     * 根据服务器地址生成各接口地址
     */
    private static void reset() {
        // Builds each endpoint as base plus fixed path, using whatever bases are set at the time;
        // it is called from the static block and from init(). A null base produces a string
        // starting with "null". Only TargetType 101 takes this first branch, which never assigns
        // MI_LOGIN_URL_WEB, so that field stays null for 101.
        if (TargetType == 101) {
            // The secure base wins when URL_MIDS_SERVER_SSL is non-null and nonempty. In that case
            // MI_Login_URL is that base plus /_ids_mobile/login16; otherwise it is the plain MIDS
            // base plus the same path.
            MI_Login_URL = (URL_MIDS_SERVER_SSL != null && URL_MIDS_SERVER_SSL.length() > 0) ? URL_MIDS_SERVER_SSL
                    + "/_ids_mobile/login16" : URL_MIDS_SERVER + "/_ids_mobile/login16";
            Serial_Login = (URL_MIDS_SERVER_SSL != null && URL_MIDS_SERVER_SSL.length() > 0) ? URL_MIDS_SERVER_SSL
                    + "/_ids_mobile/serialNoLogin16" : URL_MIDS_SERVER + "/_ids_mobile/serialNoLogin16";
        } else {
            // Same secure-first choice with the login18_9 path. For TargetType 131, whose branch
            // sets URL_MIDS_SERVER_SSL, the login goes to the https base while
            // SERIAL_VITIATEDEVICE below stays on the plain MIDS base.
            MI_Login_URL = (URL_MIDS_SERVER_SSL != null && URL_MIDS_SERVER_SSL.length() > 0) ? URL_MIDS_SERVER_SSL
                    + "/_ids_mobile/login18_9" : URL_MIDS_SERVER + "/_ids_mobile/login18_9";
            // Web login path, assigned only in this non-101 branch.
            MI_LOGIN_URL_WEB = (URL_MIDS_SERVER_SSL != null && URL_MIDS_SERVER_SSL.length() > 0) ? URL_MIDS_SERVER_SSL
                    + "/_ids_mobile/webLogin20_2" : URL_MIDS_SERVER + "/_ids_mobile/webLogin20_2";
            Serial_Login = (URL_MIDS_SERVER_SSL != null && URL_MIDS_SERVER_SSL.length() > 0) ? URL_MIDS_SERVER_SSL
                    + "/_ids_mobile/serialNoLogin18_9" : URL_MIDS_SERVER + "/_ids_mobile/serialNoLogin18_9";
        }
        // From here on the paths do not depend on TargetType, and only Get_Mobile_Md5_Id still
        // checks the secure base.
        SERIAL_VITIATEDEVICE = URL_MIDS_SERVER + "/_ids_mobile/vitiateDeviceSelf19_4";
        SERIAL_UNBINDDEVICE = URL_IM_SERVER + "/im/unBindDevice.do";
        Get_App_Valid_Code = URL_APP_STORE + "/mobile/getAppValidCode20.mo";
        Get_Logined_User_URL = URL_MIDS_SERVER + "/_ids_mobile/loginedUser15";

        // URL_AB_SERVER is the base for contact search, user updates, org users, friend and group
        // management, and user attributes.
        RemoteContactSearch = URL_AB_SERVER + "/_ids_mobile/searchUser18";

        Update_User_Phone_URL = URL_AB_SERVER + "/_ids_mobile/updateUser14";
        Update_User_Photo_URL = URL_AB_SERVER + "/_ids_mobile/updateHeadPhoto";
        Get_Dept_User_URL = URL_AB_SERVER + "/_ids_mobile/findOrgUser19";
        Check_Dept_User_URL = URL_AB_SERVER + "/_ids_mobile/checkOrgUserUpdate";

        // URL_PUB_SERVER serves the read side of site, column, article and comment data.
        Default_Site_URL = URL_PUB_SERVER + "/mobile/loadMobileFirstSite.mo";
        Default_HomePageArticle_URL = URL_PUB_SERVER + "/mobile/getIndexArticle15_1.mo";

        MyApp_App_URL = URL_APP_STORE + "/mobile/updateUserAppList.mo";

        Add_MyFavorite_URL = URL_APP_STORE + "/mobile/addMyFavorite.mo";

        Get_MyFavorite_URL = URL_APP_STORE + "/mobile/listMyFavorites.mo";

        Delete_MyFavorite_URL = URL_APP_STORE + "/mobile/cancelFavorite.mo";

        // The visit count for a favorite comes from the publish base, while the other favorite
        // actions use the app store.
        MyFavorite_Detail_Url = URL_PUB_SERVER + "/mobile/getArticleVisitCount18.mo";

        MyFavorite_IsFavor_Url = URL_APP_STORE + "/mobile/isFavorite.mo";

        Site_URL = URL_PUB_SERVER + "/mobile/loadMobileSites.mo";

        Article_Site_URL = URL_PUB_SERVER + "/mobile/getPermitMobileSites.mo";

        ColumnBySiteId_URL = URL_PUB_SERVER + "/mobile/loadMobileColumns.mo";

        // Same path as ColumnBySiteId_URL.
        ColumnByParentId_URL = URL_PUB_SERVER + "/mobile/loadMobileColumns.mo";

        ArticlesByColumnId_URL = URL_PUB_SERVER + "/mobile/getArticleList17.mo";

        CommentsByArticleId_URL = URL_PUB_SERVER + "/mobile/listArticleComment.mo";

        AppsCommentsByArticleId_URL = URL_APP_STORE + "/mobile/getAppComments.mo";

        CreateCommentByArticleId_URL = URL_PUB_SERVER + "/mobile/createArticleComment.mo";

        CreateCommentNoUserByArticleId_URL = URL_PUB_SERVER + "/mobile/createArticleCommentNoUser.mo";

        CreateFeedBack_URL = URL_APP_STORE + "/mobile/createFeedBack.mo";

        // All article editing endpoints, from this fetch through create, update, delete and state
        // change, use URL_MAKE_SERVER.
        GetArticleById_URL = URL_MAKE_SERVER + "/mobile/getArticleContentForEdit.mo";

        GetContacts_URL = URL_PUB_SERVER + "/mobile/listTopDepartments.mo";
        GetSubContacts_URL = URL_PUB_SERVER + "/mobile/listChildrenDepartments.mo";
        GetContactUsers_URL = URL_PUB_SERVER + "/mobile/listUsersByDept.mo";

        GetNavigationRss_URL = URL_APP_STORE + "/mobile/listUserNavigation15.mo";

        GetSysNavigationRss_URL = URL_APP_STORE + "/mobile/listAnonNavigation15.mo";

        AddNavigationRss_URL = URL_APP_STORE + "/mobile/addUserNavigation15.mo";

        DeleteNavigationRss_URL = URL_APP_STORE + "/mobile/delUserNavigation15.mo";

        GetRssColumnsFirstNew_URL = URL_PUB_SERVER + "/mobile/loadIndexSubScriptionArticle15.mo";

        GetRssColumnsNews_URL = URL_PUB_SERVER + "/mobile/loadSubScriptionArticles15.mo";

        GetSubFoldersAndArticlessByFolderId_URL = URL_PUB_SERVER + "/mobile/listFolderAndArticles15.mo";

        CreateArticle_URL = URL_MAKE_SERVER + "/mobile/createArticle.mo";

        UpdateArticle_URL = URL_MAKE_SERVER + "/mobile/saveEditArticle.mo";

        DeleteArticle_URL = URL_MAKE_SERVER + "/mobile/deleteArticle.mo";

        AddGroup_URL = URL_AB_SERVER + "/_ids_mobile/createFriendGroup";

        DeleteGroup_URL = URL_AB_SERVER + "/_ids_mobile/deleteFriendGroup";

        DeleteGroups_URL = URL_AB_SERVER + "/_ids_mobile/deleteFriendGroups";

        DeleteFriend_URL = URL_AB_SERVER + "/_ids_mobile/deleteFriend";

        MoveFriend_URL = URL_AB_SERVER + "/_ids_mobile/moveFriend";

        UpdateArticleState_URL = URL_MAKE_SERVER + "/mobile/finalizeOrPublishArticle.mo";

        // App ranking, search, index and category queries each have a signed-in path and an
        // anonymous path on URL_APP_STORE.
        Query_Apps_URL = URL_APP_STORE + "/mobile/getAppRankList.mo";

        Query_Apps_Like_URL = URL_APP_STORE + "/mobile/queryApp.mo";

        Query_Index_App_URL = URL_APP_STORE + "/mobile/queryIndexApps.mo";

        Query_Category_ReApp_URL = URL_APP_STORE + "/mobile/queryCategoryApps.mo";

        Query_Apps_Anony_URL = URL_APP_STORE + "/mobile/getAppRankListAnonymous.mo";

        Query_Apps_Like_Anony_URL = URL_APP_STORE + "/mobile/queryAppAnonymous.mo";

        Query_Index_App_Anony_URL = URL_APP_STORE + "/mobile/queryIndexAppsAnonymous.mo";

        Query_Category_ReApp_Anony_URL = URL_APP_STORE + "/mobile/queryCategoryAppsAnonymous.mo";

        Query_App_Category_URL = URL_APP_STORE + "/mobile/getAppCategorys.mo";

        Query_AppDetails_URL = URL_APP_STORE + "/mobile/viewAppDetail.mo";

        Install_App_URL = URL_APP_STORE + "/mobile/installApp19_4.mo";

        CheckForUpdate_App_URL = URL_APP_STORE + "/mobile/checkUpdate20.mo";

        Secret_CheckForUpdate_App_URL = URL_APP_STORE + "/mobile/checkUpdate.mo";

        CommentAndRank_App_URL = URL_APP_STORE + "/mobile/rankAndCommentApp.mo";

        // Equal to QueryRecAndUserSub_URL, which is set further down.
        Query_Column_Rss_URL = URL_APP_STORE + "/mobile/queryRecSubAndUserSub15.mo";

        Sort_Navigation_Rss_URL = URL_APP_STORE + "/mobile/updateNavigateSort15.mo";

        Get_App_Component_URL = URL_APP_STORE + "/mobile/getAppComponent15.mo";

        Query_Friend_List_URL = URL_AB_SERVER + "/_ids_mobile/findFriendList15";

        Query_User_By_Id_URL = URL_AB_SERVER + "/_ids_mobile/findUserInfo15";

        Update_Friend_By_Id_URL = URL_AB_SERVER + "/_ids_mobile/updateFriend";

        Check_Friend_By_Id_URL = URL_AB_SERVER + "/_ids_mobile/checkFriend";

        Save_Vistit_Statistic_URL = URL_APP_STORE + "/mobile/saveVisitStatistic.mo";

        Save_User_Mobile_URL = URL_APP_STORE + "/mobile/saveUserMobile.mo";

        Cancel_UserSubscription_ByColumn = URL_APP_STORE + "/mobile/cancelUserSubscriptionByColumn15.mo";

        Update_Group_Name_URL = URL_AB_SERVER + "/_ids_mobile/updateFriendGroup";

        Move_Friend_From_Blacklist = URL_AB_SERVER + "/_ids_mobile/moveFriendFromBlacklist";

        AdjustFriendGroup_URL = URL_AB_SERVER + "/_ids_mobile/adjustFriendGroup";

        Get_Default_App_URL = URL_APP_STORE + "/mobile/getDefaultInstallApps19_4.mo";

        Get_Default_App_Anony_URL = URL_APP_STORE + "/mobile/getDefaultInstallAppsAnonymous19_4.mo";

        UpdateSysRssColumns_URL = URL_APP_STORE + "/mobile/synSysSubToUserSub15.mo";

        QueryRecAndUserSub_URL = URL_APP_STORE + "/mobile/queryRecSubAndUserSub15.mo";

        // Equal to Cancel_UserSubscription_ByColumn, which is set above.
        CancelUserSub_URL = URL_APP_STORE + "/mobile/cancelUserSubscriptionByColumn15.mo";

        AddUserSub_URL = URL_APP_STORE + "/mobile/addUserSubscription15.mo";

        FavoriteContacts_URL = URL_AB_SERVER + "/_ids_mobile/favoriteContactsServlet15";

        RoleDepartment_URL = URL_AB_SERVER + "/_ids_mobile/roleDepartmentServlet";

        RecentContacts_URL = URL_AB_SERVER + "/_ids_mobile/recentContactsServlet";

        FetchOrgUser_URL = URL_AB_SERVER + "/_ids_mobile/fetchOrgUserServlet";

        FetchOrg17_5_Url = URL_AB_SERVER + "/_ids_mobile/fetchOrgServlet17_5";

        FetchUser17_5_Url = URL_AB_SERVER + "/_ids_mobile/fetchUserServlet17_5";

        FetchPerChannel_URL = URL_AB_SERVER + "/_ids_mobile/perChannelServlet";

        // Group send and the history query share this exact string on URL_UCP_SERVER.
        GroupSend_URL = URL_UCP_SERVER + "/_ids_mobile/groupSendServlet";

        QueryGroupMessage_URL = URL_UCP_SERVER + "/_ids_mobile/groupSendServlet";

        QueryOrgUser_URL = URL_AB_SERVER + "/_ids_mobile/queryUserServlet";

        UpdateUserAttribute_URL = URL_AB_SERVER + "/_ids_mobile/updateUserAttribute15";

        FindUserAttributeAuth_URL = URL_AB_SERVER + "/_ids_mobile/findUserAttributeAuth15";

        FindUserAttribute_URL = URL_AB_SERVER + "/_ids_mobile/findUserAttribute14";

        ShowUserAttribute_URL = URL_AB_SERVER + "/_ids_mobile/getUserPublicAttribute15";

        Update_User_Short_Num_URL = URL_AB_SERVER + "/_ids_mobile/updateUserShortNum";

        AddUserRemark_URL = URL_AB_SERVER + "/_ids_mobile/addUserRemark";

        SaveErrorLog_URL = URL_APP_STORE + "/mobile/saveErrorLog.mo";

        ParseUserPhoto_URL = URL_AB_SERVER + "/_ids_mobile/parseUserPhoto15";

        CheckBlack_URL = URL_AB_SERVER + "/_ids_mobile/checkBlackList";

        AddUserSelfDefinAttribute_URL = URL_AB_SERVER + "/_ids_mobile/addUserAttributeAuth15";

        DeleteSelfDefinAttributeType_URL = URL_AB_SERVER + "/_ids_mobile/delUserAttributeAuth15";

        DeleteUserSelfDefinAttribute_URL = URL_AB_SERVER + "/_ids_mobile/delUserAttribute15";

        // Device listing and removal go to the plain URL_MIDS_SERVER and never to the secure base.
        QueryUserDevice_URL = URL_MIDS_SERVER + "/_ids_mobile/findAllDeviceInfo19_4";

        DeleteUserDevice_URL = URL_MIDS_SERVER + "/_ids_mobile/vitiateDevice18_9";

        // 头像样式和昵称样式
        ShowNormalHeader_Url = URL_AB_SERVER + "/_ids_mobile/showNormalHeader15";

        ShowHeaderIcon_Url = URL_AB_SERVER + "/_ids_mobile/showHeaderIcon15";

        CheckAppExist_Url = URL_APP_STORE + "/mobile/isAppDeleted17.mo";

        Open_App_Method_Url = URL_APP_STORE + "/mobile/openApp20.mo";

        // 错误日志提交
        Submit_Error_Log_Url = URL_APP_STORE + "/mobile/saveMobileErrorLog.mo";

        Submit_Error_Log_Anony_Url = URL_APP_STORE + "/mobile/saveErrorLogByAnonymous.mo";

        Get_Error_Log_ValidCode_Url = URL_APP_STORE + "/mobile/errorLogValidCode.mo";

        // 最新应用
        Query_New_Apps = URL_APP_STORE + "/mobile/getPublishedNewAppVersions.mo";

        // 子栏目文章
        Query_SubColumn_Article = URL_PUB_SERVER + "/mobile/getSubColumnArticleList19.mo";
        // 获取推送信息接受配置
        Get_Receive_Message_Config = URL_AB_SERVER + "/_ids_mobile/findReceiveConfig";
        // Last endpoint that prefers the secure MIDS base; the 19_4 path is the same in both
        // cases.
        Get_Mobile_Md5_Id = (URL_MIDS_SERVER_SSL != null && URL_MIDS_SERVER_SSL.length() > 0) ? URL_MIDS_SERVER_SSL
                + "/_ids_mobile/serialNoEncrypt19_4" : URL_MIDS_SERVER + "/_ids_mobile/serialNoEncrypt19_4";
        // Fixed addresses, identical for every target and untouched by init().
        Get_Wifi_Recharge = "http://mapp.school-i.example/njuwifi/service/recharge";
        Get_Wifi_Acct = "http://mapp.school-i.example/njuwifi/service/acct";
        Get_Wifi_Bill = "http://mapp.school-i.example/njuwifi/service/bill";
        Wifi_Login = "http://p.school-i.example/portal_io/app/login";
        Wifi_Logout = "http://p.school-i.example/portal_io/app/logout";
        Wifi_State = "http://p.school-i.example/portal_io/app/getinfo";

        WIFI_SIGNATURE = URL_APP_STORE + "/mobile/getWifiValidCode.mo";

        GET_APP_POPUPBOX_URL = URL_APP_STORE + "/mobile/getAppPopupBoxConfig.mo";

        /**即时通讯  消息列表**/
        QUERY_MSG_LIST_URL = URL_IM_SERVER + "/im/queryMyMessages";
        /**即时通讯  获取消息未读总数**/
        QUERY_MSG_UNREAD_URL = URL_IM_SERVER + "/im/queryMyMsgUnReadCount";
        /**即时通讯  获取会话**/
        QUERY_SESSION_LIST_URL = URL_IM_SERVER + "/im/queryMySessionMessages";
        /**即时通讯  删除消息**/
        DELETE_MSG_URL = URL_IM_SERVER + "/im/deleteMyMessage";
        /**即时通讯  删除会话**/
        DELETE_SESSION_URL = URL_IM_SERVER + "/im/deleteMyMsgSession";
        /**即时通讯  设置会话全部已读**/
        SET_SESSION_READ_URL = URL_IM_SERVER + "/im/setMyMsgAllRead";
        // Upload endpoints: MSG_CHECK_FILE_URL uses resIsExists and MSG_FILE_SECOND_UPLOAD_URL
        // uses resQuickUpload, beside the regular resUpload path.
        MSG_FILE_UPLOAD_URL = URL_IM_SERVER + "/im/resUpload";
        MSG_CHECK_FILE_URL = URL_IM_SERVER + "/im/resIsExists";
        MSG_FILE_SECOND_UPLOAD_URL = URL_IM_SERVER + "/im/resQuickUpload";
        GET_RESOURCE_URL = URL_IM_SERVER + "/im/getResource";
        GET_RESOURCE_THUMB_URL = URL_IM_SERVER + "/im/getResourceThumb";
        GET_MESSAGE_BOX_URL = URL_IM_SERVER + "/im/getMessageBox";
        QUERY_DOCUMENT_COUNT_URL = URL_IM_SERVER + "/im/queryMyDocCount";
        QUERY_DOCUMENT_LIST_URL = URL_IM_SERVER + "/im/queryMyDocs";
        // Group notice, file, album, member and config endpoints all live under /im/group on
        // URL_IM_SERVER, so changing the IM base moves all of them together.
        GROUP_CREATE_NOTICE_URL = URL_IM_SERVER + "/im/group/createNotice";
        GROUP_QUERY_NOTICE_COUNT_URL = URL_IM_SERVER + "/im/group/getNoticeCount";
        GROUP_QUERY_NOTICE_LIST_URL = URL_IM_SERVER + "/im/group/getNotices";
        GROUP_QUERY_NOTICE_DETAIL_URL = URL_IM_SERVER + "/im/group/getNoticeDetail";
        GROUP_DELETE_NOTICE_URL = URL_IM_SERVER + "/im/group/deleteNotice";
        GROUP_EDIT_NOTICE_URL = URL_IM_SERVER + "/im/group/updateNotice";
        GROUP_QUERY_NOTICE_READER_STATUS_URL = URL_IM_SERVER + "/im/group/getNoticeReaderStatus";
        GROUP_QUERY_NOTICE_READERS_URL = URL_IM_SERVER + "/im/group/getNoticeReaders";
        GROUP_QUERY_NOTICE_UNREADERS_URL = URL_IM_SERVER + "/im/group/getNoticeUnReaders";
        GROUP_WARN_UNREADERS_URL = URL_IM_SERVER + "/im/group/sendUnReaderNotice";
        GROUP_QUERY_FILE_COUNT_URL = URL_IM_SERVER + "/im/group/queryFileCount";
        GROUP_QUERY_FILE_LIST_URL = URL_IM_SERVER + "/im/group/queryFiles";
        GROUP_DELETE_FILE_URL = URL_IM_SERVER + "/im/group/deleteFile";
        GROUP_CREATE_ALBUM_URL = URL_IM_SERVER + "/im/group/createAlbum";
        GROUP_QUERY_ALBUM_URL = URL_IM_SERVER + "/im/group/queryAlbum";
        GROUP_DELETE_ALBUM_URL = URL_IM_SERVER + "/im/group/deleteAlbum";
        GROUP_EDIT_ALBUM_URL = URL_IM_SERVER + "/im/group/updateAlbum";
        GROUP_CREATE_ALBUM_PHOTO_URL = URL_IM_SERVER + "/im/group/createAlbumPhoto";
        GROUP_EDIT_ALBUM_COVER_URL = URL_IM_SERVER + "/im/group/setAlbumCover";
        GROUP_QUERY_ALBUM_PHOTO_URL = URL_IM_SERVER + "/im/group/queryAlbumPhotos";
        GROUP_DELETE_ALBUM_PHOTO_URL = URL_IM_SERVER + "/im/group/deleteAlbumPhoto";
        GROUP_QUERY_LIST_URL = URL_IM_SERVER + "/im/group/queryMyGroups";
        GROUP_UPDATE_ICON_URL = URL_IM_SERVER + "/im/group/updateIcon";
        GROUP_QUERY_MEMBER_COUNT_URL = URL_IM_SERVER + "/im/group/queryMemberCount";
        GROUP_QUERY_MEMBER_URL = URL_IM_SERVER + "/im/group/queryMembers";
        GROUP_SET_ADMINISTRATOR_URL = URL_IM_SERVER + "/im/group/setAdministrator";
        GROUP_UPDATE_MSG_CONFIG = URL_IM_SERVER + "/im/group/updateUserConfig";
        GROUP_GET_MSG_CONFIG = URL_IM_SERVER + "/im/group/getUserConfig";
        // Built on URL_APP_STORE under /_web rather than /mobile, unlike the other app-store
        // paths.
        PERSON_QRCODE_CONTENT = URL_APP_STORE + "/_web/mobile/openApp.html";
        GROUP_QUERY_NEW_MARK = URL_IM_SERVER + "/im/group/hasNewMark";
        SET_USER_DISTURB_CONFIG = URL_IM_SERVER + "/im/setUserDisturbConfig";
        GET_USER_DISTURB_CONFIG = URL_IM_SERVER + "/im/getUserDisturbConfig";
        // Message config and push settings use the 21_1 paths on URL_IM_SERVER.
        GET_MSG_CONFIG = URL_IM_SERVER + "/im/getMsgConfig21_1";
        SET_ONLY_RECEIVE_FRIEND_MSG_URL = URL_IM_SERVER + "/im/setOnlyReceiveFriendMsg21_1";
        SET_IS_RECEIVE_PUSH_MSG_URL = URL_IM_SERVER + "/im/setIsReceivePushMsg21_1";
        SET_PUSH_IS_VOICE_ALERT_URL = URL_IM_SERVER + "/im/setPushIsVoiceAlert21_1";
        // The get uses a 21_1 path while the save uses an unversioned path, both on URL_APP_STORE.
        GET_EMAIL_WARN_URL = URL_APP_STORE + "/mobile/getEmailWarn21_1.mo";
        SAVE_EMAIL_WARN_URL = URL_APP_STORE + "/mobile/saveEmailWarn.mo";

    }

}
