/*
 * Holds named int identifiers for the application's text resources as static final fields, grouped
 * by feature under section comments; there are no methods, so callers read the fields directly.
 * Most fields carry an int literal initializer, which makes them compile-time constants that javac
 * copies into every class reading them. Thirty-three fields are instead blank finals filled by the
 * static initializer when the class is initialized: 31 in the CGI BankID section and two in the
 * MFR library authentication section. The two kinds behave differently for callers: only the
 * literal-initialized ones can appear as switch case labels or annotation values, while reading a
 * blank final goes through this class at run time and triggers its initialization.
 */
package se.evrivik.lib.cgi.bankid;

/*---------------------------------------------------------------------------------------------------------------------
| TYPE : StringResources
|
| DESCRIPTION
|   The application string resources.
|
|--------------------------------------------------------------------------------------------------------------------*/
public final class StringResources
{
/*---------------------------------------------------------------------------------------------------------------------
| Static initialization
|--------------------------------------------------------------------------------------------------------------------*/
static
{
  // Assignments here fill blank final fields declared further down. Java accepts them ahead of the
  // declarations because a bare field name on the left of a simple assignment is an allowed
  // forward reference. Each blank static final must be definitely assigned exactly once during
  // static initialization, so deleting a line here, or assigning the same field twice, is a
  // compile error. These fields have no initializer, so they are not constant variables: javac
  // does not inline them into callers, and they cannot be used as switch case labels.
  cgi_bankid_auth_login_header = 2131755050;
  cgi_bankid_auth_login_label = 2131755051;
  cgi_bankid_auth_login_message = 2131755052;
  cgi_bankid_auth_logout_header = 2131755053;
  cgi_bankid_auth_logout_label = 2131755054;
  // This block assigns the fault statuses in alphabetical order, access_denied_rp first and
  // user_cancel last, while the declarations further down use a different order. The order has no
  // effect, because each statement stores an independent literal and none reads another field.
  cgi_bankid_fault_status_access_denied_rp = 2131755057;
  cgi_bankid_fault_status_already_in_progress = 2131755058;
  cgi_bankid_fault_status_cancelled = 2131755059;
  cgi_bankid_fault_status_certificate_err = 2131755060;
  cgi_bankid_fault_status_client_err = 2131755061;
  cgi_bankid_fault_status_expired_transaction = 2131755062;
  cgi_bankid_fault_status_internal_error = 2131755063;
  cgi_bankid_fault_status_invalid_parameters = 2131755064;
  cgi_bankid_fault_status_not_used = 2131755065;
  cgi_bankid_fault_status_ok = 2131755066;
  cgi_bankid_fault_status_retry = 2131755067;
  cgi_bankid_fault_status_start_failed = 2131755068;
  cgi_bankid_fault_status_unknown = 2131755069;
  cgi_bankid_fault_status_user_cancel = 2131755070;
  // The 31 cgi_bankid fields assigned in this block, plus the four cgi_bankid fields given literal
  // initializers at their declarations, use each number from 2131755050 to 2131755084 exactly
  // once. For instance, 2131755055 and 2131755056 are absent here because
  // cgi_bankid_autostart_label and cgi_bankid_content_desc_logo hold them directly.
  cgi_bankid_invalid_authentication = 2131755071;
  cgi_bankid_login_field_hint = 2131755072;
  cgi_bankid_login_label = 2131755073;
  cgi_bankid_malformed_personal_number = 2131755076;
  cgi_bankid_progress_status_complete = 2131755077;
  cgi_bankid_progress_status_no_client = 2131755078;
  cgi_bankid_progress_status_outstanding_transaction = 2131755079;
  cgi_bankid_progress_status_outstanding_transaction_autostart = 2131755080;
  cgi_bankid_progress_status_started = 2131755081;
  cgi_bankid_progress_status_unknown = 2131755082;
  cgi_bankid_progress_status_user_req = 2131755083;
  cgi_bankid_progress_status_user_sign = 2131755084;
  // These two fields are declared, without initializers, in the MFR library authentication
  // section. Their values 2131755344 and 2131755349 fall inside the 2131755328 to 2131755379 run
  // used by that section and the two authentication sections after it. Moving them to declaration
  // initializers would turn them into compile-time constants and change how callers compile
  // against them.
  mfr_auth_login_error_missing_credentials = 2131755344;
  mfr_auth_login_message = 2131755349;
}

/*
 * General application strings
 */
public static final int app_locale                     = 2131755039;
/**
 * From here on, a field whose initializer is an int literal is a compile-time constant, so any
 * class reading it gets the number copied into its own bytecode. After a value is changed here,
 * classes that read it keep the old number until they are recompiled.
 */
public static final int app_name                       = 2131755040;
/**
 * The four request_ fields hold the consecutive numbers 2131755523 to 2131755526, each message
 * sitting one below its matching title. The line break before the initializer is only layout.
 */
public static final int request_data_connectivity_message
  = 2131755523;
public static final int request_data_connectivity_title
  = 2131755524;
public static final int request_location_provider_message
  = 2131755525;
public static final int request_location_provider_title
  = 2131755526;

/*
 * User Input Option Dialog strings
 */
public static final int cancel_button_label            = 2131755046;
/**
 * Button labels here are not in numeric order: cancel_button_label is 2131755046,
 * close_button_label 2131755111 and ok_button_label 2131755462. Nothing in this class relies on
 * either declaration or numeric order. Two fields sharing one value could not be told apart by
 * code comparing these ints.
 */
public static final int close_button_label             = 2131755111;
public static final int ok_button_label                = 2131755462;
public static final int yes_button_label               = 2131755596;
public static final int no_button_label                = 2131755461;
public static final int login_button_label             = 2131755323;
public static final int logout_button_label            = 2131755324;
public static final int modify_button_label            = 2131755448;
public static final int open_button_label              = 2131755463;
public static final int remove_button_label            = 2131755522;

/*
 * General content strings
 */
public static final int about_content                  = 2131755035;
/**
 * about_extra_info_label_debug and about_extra_info_label_release are separate constants,
 * 2131755037 and 2131755038. This class holds both and contains no logic choosing between them.
 */
public static final int about_extra_info_dialog_fmt    = 2131755036;
public static final int about_extra_info_label_debug   = 2131755037;
public static final int about_extra_info_label_release = 2131755038;
public static final int categories_loading             = 2131755047;
public static final int categories_none                = 2131755048;
public static final int category_map_marker_snippet_fmt = 2131755049;
public static final int locations_title                = 2131755322;
public static final int location_address_fmt           = 2131755321;
public static final int business_hours_closed_fmt      = 2131755041;
public static final int business_hours_loading         = 2131755042;
public static final int business_hours_none            = 2131755043;
public static final int business_hours_time_fmt        = 2131755044;
public static final int business_hours_title           = 2131755045;
public static final int pick_favorites_loading         = 2131755465;
public static final int pick_favorites_none            = 2131755466;
/**
 * pick_favorites_filter_hint is 2131755464, below pick_favorites_loading at 2131755465 although it
 * is declared after it. Declaration order within a group follows no numeric rule.
 */
public static final int pick_favorites_filter_hint     = 2131755464;
public static final int pick_favorites_stored_prefs    = 2131755467;
/**
 * The ten pick_location fields, from address_not_found through searching_label, hold consecutive
 * numbers 2131755468 to 2131755477 in declaration order.
 */
public static final int pick_location_address_not_found_message
  = 2131755468;
public static final int pick_location_confirm_dialog_cancel_label
  = 2131755469;
public static final int pick_location_confirm_dialog_ok_label
  = 2131755470;
public static final int pick_location_confirm_dialog_title
  = 2131755471;
public static final int pick_location_coordinate_not_found_message
  = 2131755472;
public static final int pick_location_no_place_selected_message
  = 2131755473;
public static final int pick_location_ok_button_label
  = 2131755474;
public static final int pick_location_search_failed_message
  = 2131755475;
public static final int pick_location_search_hint
  = 2131755476;
public static final int pick_location_searching_label
  = 2131755477;
/**
 * Fields whose names end in _url_fmt are ordinary int constants like their neighbours. Nothing in
 * this class marks them differently from the label constants.
 */
public static final int mfr_location_load_url_fmt       = 2131755410;
public static final int mfr_information_load_url_fmt    = 2131755407;
public static final int mfr_category_load_url_fmt       = 2131755384;
public static final int mfr_category_contents_loading   = 2131755382;
public static final int mfr_category_contents_none      = 2131755383;
public static final int mfr_business_hours_load_url_fmt = 2131755381;
/**
 * The thirteen mfr_contacts fields, this one included, use each number from 2131755387 to
 * 2131755399 once. This field takes 2131755392 from the middle of that run.
 */
public static final int mfr_contacts_load_url_fmt       = 2131755392;
public static final int mfr_contacts_call_button_label  = 2131755387;
public static final int mfr_contacts_dialog_title_fmt   = 2131755388;
public static final int mfr_contacts_dialog_title_single_fmt
  = 2131755389;
public static final int mfr_contacts_email_button_label = 2131755390;
public static final int mfr_contacts_email_failed_fmt   = 2131755391;
public static final int mfr_contacts_loading            = 2131755393;
public static final int mfr_contacts_none               = 2131755394;
public static final int mfr_contacts_phone_button_label = 2131755395;
public static final int mfr_contacts_phone_failed_fmt   = 2131755396;
public static final int mfr_contacts_phone_hours_fmt    = 2131755397;
public static final int mfr_contacts_title              = 2131755398;
public static final int mfr_contacts_write_button_label = 2131755399;
/**
 * The title constant is declared before the message constant but holds the larger number,
 * 2131755450 against 2131755449.
 */
public static final int msg_confirm_open_external_uri_dialog_title_fmt
  = 2131755450;
public static final int msg_confirm_open_external_uri_dialog_msg_fmt
  = 2131755449;
public static final int msg_details_header             = 2131755451;
public static final int msg_group_loading              = 2131755452;
public static final int msg_loading                    = 2131755453;
public static final int msg_none                       = 2131755454;
public static final int msg_not_found                  = 2131755455;
public static final int msg_target_group_multiple_fmt  = 2131755456;
public static final int msg_target_group_single_fmt    = 2131755457;
/**
 * mfr_msg_load_url_fmt (2131755412) and mfr_msg_group_load_url_fmt (2131755411) follow the msg_
 * group in declaration order but are numbered well below it, since msg_details_header starts at
 * 2131755451.
 */
public static final int mfr_msg_load_url_fmt           = 2131755412;
public static final int mfr_msg_group_load_url_fmt     = 2131755411;
public static final int news_loading                   = 2131755458;
public static final int news_none                      = 2131755459;
public static final int plugins_loading                = 2131755478;
public static final int plugins_none                   = 2131755479;
public static final int news_pick_feed_header          = 2131755460;
/**
 * status_bar_notification_info_overflow (2131755586) is listed with the general content strings,
 * but its number lies next to the web_view run that starts at 2131755587.
 */
public static final int status_bar_notification_info_overflow
  = 2131755586;

/*
 * General UI content descriptions
 */
public static final int content_desc_back              = 2131755130;
/**
 * Content description values rise with declaration order only in part.
 * content_desc_send_message_attachment_add is declared before the three attach_ fields yet holds
 * 2131755160, above their 2131755157 to 2131755159.
 */
public static final int content_desc_contact           = 2131755131;
public static final int content_desc_contact_method_email
  = 2131755132;
public static final int content_desc_contact_method_phone
  = 2131755133;
public static final int content_desc_enter_sub_category = 2131755134;
public static final int content_desc_enter_sub_menu    = 2131755135;
public static final int content_desc_info              = 2131755143;
public static final int content_desc_maps              = 2131755145;
public static final int content_desc_menu              = 2131755146;
public static final int content_desc_msg_badge         = 2131755149;
public static final int content_desc_msg_box_dismiss   = 2131755150;
public static final int content_desc_msg_box_icon      = 2131755151;
public static final int content_desc_news_pick_source  = 2131755152;
public static final int content_desc_pick_favorites_launch_fmt
  = 2131755153;
public static final int content_desc_plugin_ext_icon   = 2131755154;
public static final int content_desc_plugin_icon       = 2131755155;
public static final int content_desc_plugin_lock_icon  = 2131755156;
public static final int content_desc_send_message_attachment_add
  = 2131755160;
public static final int content_desc_send_message_attach_general
  = 2131755157;
public static final int content_desc_send_message_attach_location
  = 2131755158;
public static final int content_desc_send_message_attach_photo
  = 2131755159;
public static final int content_desc_send_message_attachment_delete
  = 2131755161;
public static final int content_desc_send_message_attachment_image
  = 2131755162;
public static final int content_desc_send_message_next
  = 2131755163;
public static final int content_desc_send_message_send
  = 2131755164;
public static final int content_desc_service_launch    = 2131755165;
public static final int content_desc_settings          = 2131755166;
public static final int content_desc_urgent            = 2131755170;

/*
 * Google Play services strings
 */
public static final int common_google_play_services_enable_button
  = 2131755112;
/**
 * These Google Play services fields are plain int constants in this class like every other group.
 * common_google_play_services_unknown_issue is declared last but holds 2131755120, between
 * notification_ticker (2131755119) and unsupported_text (2131755121).
 */
public static final int common_google_play_services_enable_text
  = 2131755113;
public static final int common_google_play_services_enable_title
  = 2131755114;
public static final int common_google_play_services_install_button
  = 2131755115;
public static final int common_google_play_services_install_text
  = 2131755116;
public static final int common_google_play_services_install_title
  = 2131755117;
public static final int common_google_play_services_notification_channel_name
  = 2131755118;
public static final int common_google_play_services_notification_ticker
  = 2131755119;
public static final int common_google_play_services_unsupported_text
  = 2131755121;
public static final int common_google_play_services_update_button
  = 2131755122;
public static final int common_google_play_services_update_text
  = 2131755123;
public static final int common_google_play_services_update_title
  = 2131755124;
public static final int common_google_play_services_updating_text
  = 2131755125;
public static final int common_google_play_services_wear_update_text
  = 2131755126;
public static final int common_google_play_services_unknown_issue
  = 2131755120;
public static final int common_open_on_phone           = 2131755127;
public static final int common_signin_button_text      = 2131755128;
public static final int common_signin_button_text_long = 2131755129;

/*
 * Main Options Menu strings
 */
public static final int settings_header                = 2131755555;
/**
 * The seven debug_view_ fields use the numbers 2131755281 to 2131755287 once each, declared in a
 * different order. For example, debug_view_preferences is 2131755285 while debug_view_cache is
 * 2131755281.
 */
public static final int debug_view_preferences         = 2131755285;
public static final int debug_view_cache               = 2131755281;
public static final int debug_view_log                 = 2131755284;
public static final int debug_view_cookies             = 2131755282;
public static final int debug_view_libraries           = 2131755283;
public static final int debug_view_statistics          = 2131755287;
public static final int debug_view_services            = 2131755286;
public static final int pref_privacy_info              = 2131755499;
public static final int menu_header                    = 2131755326;
public static final int pref_anonymous_title           = 2131755480;

/*
 * Device registration strings
 */
public static final int device_registration_failed     = 2131755290;

/*
 * Messages debug section
 */
public static final int debug_messages                 = 2131755224;
public static final int debug_msg_reset                = 2131755225;
public static final int debug_msg_reset_msg            = 2131755226;

/*
 * Preferences debug section
 */
public static final int debug_preferences              = 2131755231;
public static final int debug_preferences_header       = 2131755232;

/*
 * Authentication debug section
 */
public static final int debug_auth                     = 2131755171;
/**
 * The nineteen debug_auth fields, debug_auth itself included, use each number from 2131755171 to
 * 2131755189 once. The blank line before debug_auth_external_ids is only layout; those three
 * fields stay inside the same run.
 */
public static final int debug_auth_header              = 2131755178;
public static final int debug_auth_list                = 2131755179;
public static final int debug_auth_plugin_id           = 2131755182;
public static final int debug_auth_plugin_not_found    = 2131755183;
public static final int debug_auth_method              = 2131755180;
public static final int debug_auth_testcase            = 2131755186;
public static final int debug_auth_auto_logged_out     = 2131755173;
public static final int debug_auth_mfr_verified        = 2131755181;
public static final int debug_auth_clear               = 2131755174;
public static final int debug_auth_cleared_msg         = 2131755175;
public static final int debug_auth_access_token        = 2131755172;
public static final int debug_auth_refresh_token       = 2131755184;
public static final int debug_auth_token_type          = 2131755187;
public static final int debug_auth_expire_time         = 2131755176;
public static final int debug_auth_test_off            = 2131755185;

public static final int debug_auth_external_ids        = 2131755177;
public static final int debug_auth_user_id             = 2131755188;
public static final int debug_auth_user_name           = 2131755189;

/*
 * Cache debug section
 */
public static final int debug_cache_header             = 2131755195;
/**
 * The six debug_cache fields hold 2131755190 to 2131755195. debug_cache_header, declared first,
 * takes the highest of them.
 */
public static final int debug_cache_dir                = 2131755194;
public static final int debug_cache_clear              = 2131755190;
public static final int debug_cache_clear_msg          = 2131755191;
public static final int debug_cache_content            = 2131755192;
public static final int debug_cache_content_fmt        = 2131755193;

/*
 * Cookie debug section
 */
public static final int debug_cookies_header           = 2131755210;
/**
 * debug_cookies_system (2131755212) is declared after debug_cookies_webview (2131755213) but
 * numbered below it.
 */
public static final int debug_cookies_none             = 2131755211;
public static final int debug_cookies_webview          = 2131755213;
public static final int debug_cookies_system           = 2131755212;

/**
 * These two debug_cookie fields are declared apart from the nine debug_cookie fields in the MFR
 * library debug cookie section. Together the eleven use 2131755199 to 2131755209.
 * debug_cookie_name, at 2131755204, sits between debug_cookie_max_age (2131755203) and
 * debug_cookie_path (2131755205).
 */
public static final int debug_cookie_name              = 2131755204;
public static final int debug_cookie_value             = 2131755208;

/*
 * Libraries debug section
 */
public static final int debug_libraries                = 2131755216;

/*
 * Log debug section
 */
public static final int debug_log                      = 2131755219;
/**
 * The five debug_log fields hold consecutive numbers 2131755219 to 2131755223 in declaration
 * order.
 */
public static final int debug_log_header               = 2131755220;
public static final int debug_log_send                 = 2131755221;
public static final int debug_log_send_failure_msg     = 2131755222;
public static final int debug_log_send_success_msg     = 2131755223;

/*
 * HTTP transactions debug section
 */
public static final int debug_http                     = 2131755215;

/*
 * Push notification debug section
 */
public static final int debug_notification             = 2131755228;
/**
 * Unlike most debug groups, this one is spread out. The three debug_notification fields hold
 * 2131755228 to 2131755230, while debug_renew_push_token is 2131755235 and debug_show_notification
 * is 2131755267.
 */
public static final int debug_notification_text        = 2131755229;
public static final int debug_notification_title       = 2131755230;
public static final int debug_renew_push_token         = 2131755235;
public static final int debug_show_notification        = 2131755267;

/*
 * Service definitions debug section
 */
public static final int debug_services                   = 2131755239;
/**
 * The 28 debug_services fields in this section use each number from 2131755239 to 2131755266 once.
 * They are declared in a different order; for example, debug_services_url is 2131755266 and
 * debug_services_app_id is 2131755240.
 */
public static final int debug_services_header            = 2131755248;
public static final int debug_services_list_index        = 2131755255;
public static final int debug_services_count_fmt         = 2131755246;

public static final int debug_services_id                = 2131755253;
public static final int debug_services_app_id            = 2131755240;
public static final int debug_services_title             = 2131755260;
public static final int debug_services_description       = 2131755247;
public static final int debug_services_icon_url          = 2131755252;
public static final int debug_services_icon_label        = 2131755251;
public static final int debug_services_url               = 2131755266;
public static final int debug_services_native_url        = 2131755257;
public static final int debug_services_auth_method       = 2131755242;
public static final int debug_services_class             = 2131755245;
public static final int debug_services_params            = 2131755258;
public static final int debug_services_appearance_mask   = 2131755241;
public static final int debug_services_icon_corner_radius = 2131755250;
public static final int debug_services_background_color  = 2131755243;
public static final int debug_services_category          = 2131755244;
public static final int debug_services_locked_favorite   = 2131755256;
public static final int debug_services_initial_favorite  = 2131755254;
public static final int debug_services_home_screen       = 2131755249;
public static final int debug_services_start_screen      = 2131755259;

/**
 * The five debug_services_type_ fields hold 2131755261 to 2131755265. debug_services_type_unknown
 * is declared last but takes 2131755264, between type_internal and type_webapp.
 */
public static final int debug_services_type_auth         = 2131755261;
public static final int debug_services_type_external     = 2131755262;
public static final int debug_services_type_internal     = 2131755263;
public static final int debug_services_type_webapp       = 2131755265;
public static final int debug_services_type_unknown      = 2131755264;

/*
 * Settings debug section
 */
public static final int debug_no_label                 = 2131755227;
/**
 * debug_no_label (2131755227) and debug_yes_label (2131755288) are declared together but are
 * numbered far apart.
 */
public static final int debug_yes_label                = 2131755288;

/*
 * Statistics debug section
 */
public static final int debug_statistics                = 2131755268;
/**
 * The twelve debug_statistics fields use each number from 2131755268 to 2131755279 once.
 * debug_statistics_header, declared second, is 2131755271.
 */
public static final int debug_statistics_header         = 2131755271;
public static final int debug_statistics_reports_enabled_fmt
  = 2131755277;
public static final int debug_statistics_clear          = 2131755270;
public static final int debug_statistics_send_report    = 2131755278;
public static final int debug_statistics_none           = 2131755273;

public static final int debug_statistics_origin         = 2131755275;
public static final int debug_statistics_plugin         = 2131755276;
public static final int debug_statistics_name           = 2131755272;
public static final int debug_statistics_args           = 2131755269;
public static final int debug_statistics_time           = 2131755279;
public static final int debug_statistics_orientation    = 2131755274;

/*
 * General Settings debug section
 */
public static final int debug_device_registration_token = 2131755214;
/**
 * This group holds paired alternatives as separate constants: debug_server_change_to_live and
 * debug_server_change_to_test are 2131755236 and 2131755237, and debug_compile_mode_debug and
 * debug_compile_mode_release are 2131755197 and 2131755198. This class does not pick one of either
 * pair.
 */
public static final int debug_push_enabled             = 2131755233;
public static final int debug_push_id                  = 2131755234;
public static final int debug_server_change_to_live    = 2131755236;
public static final int debug_server_change_to_test    = 2131755237;
public static final int debug_server_url               = 2131755238;
public static final int debug_version                  = 2131755280;
public static final int debug_company_name             = 2131755196;
public static final int debug_locale                   = 2131755217;
public static final int debug_locale_fmt               = 2131755218;
public static final int debug_compile_mode_debug       = 2131755197;
public static final int debug_compile_mode_release     = 2131755198;

/*
 * MFR library debug cookie strings
 */
public static final int debug_cookie_domain            = 2131755201;
public static final int debug_cookie_path              = 2131755205;
public static final int debug_cookie_version           = 2131755209;
public static final int debug_cookie_comment           = 2131755199;
public static final int debug_cookie_comment_url       = 2131755200;
public static final int debug_cookie_port_list         = 2131755206;
public static final int debug_cookie_secure            = 2131755207;
public static final int debug_cookie_http_only         = 2131755202;
public static final int debug_cookie_max_age           = 2131755203;

/*
 * MFR library Notification strings
 */
public static final int push_notification_msg_title            = 2131755514;
/**
 * The two unknown constants are declared title first, yet push_notification_unknown_text holds
 * 2131755520, one below push_notification_unknown_title at 2131755521.
 * fcm_fallback_notification_channel_label (2131755312) lies outside the push_notification numbers.
 */
public static final int push_notification_unknown_title        = 2131755521;
public static final int push_notification_unknown_text         = 2131755520;
public static final int fcm_fallback_notification_channel_label = 2131755312;

/*
 * MFR library Web view strings
 */
public static final int web_view_download_permission_denied = 2131755591;
/**
 * The nine web_view fields use each number from 2131755587 to 2131755595 once.
 * web_view_auth_dialog_message_fmt holds the lowest, 2131755587, although it is declared near the
 * end.
 */
public static final int web_view_loading_failed_msg_fmt      = 2131755595;
public static final int web_view_js_dialog_title             = 2131755594;
public static final int web_view_geo_permission_dialog_title = 2131755593;
public static final int web_view_geo_permission_dialog_msg_fmt = 2131755592;
public static final int web_view_auth_dialog_title_fmt       = 2131755589;
public static final int web_view_auth_dialog_message_fmt     = 2131755587;
public static final int web_view_auth_dialog_username_label  = 2131755590;
public static final int web_view_auth_dialog_password_label  = 2131755588;

/*
 * MFR general strings
 */
public static final int mfr_name                             = 2131755413;
/**
 * mfr_server_base_url (2131755428) and mfr_server_base_url_debug (2131755429) are separate
 * constants, and this class holds no logic choosing between them. The three launch URI scheme
 * fields are likewise independent: 2131755408, 2131755409 and 2131755400.
 */
public static final int mfr_version                          = 2131755441;
public static final int mfr_version_fmt                      = 2131755442;
public static final int mfr_app_version_fmt                  = 2131755327;
public static final int mfr_author                           = 2131755380;
public static final int mfr_server_base_url                  = 2131755428;
public static final int mfr_server_base_url_debug            = 2131755429;
public static final int mfr_plugin_url_fmt                   = 2131755422;
public static final int mfr_company_name                     = 2131755385;
public static final int mfr_fileprovider_authority           = 2131755406;
public static final int mfr_launch_uri_scheme                = 2131755408;
public static final int mfr_legacy_launch_uri_scheme         = 2131755409;
public static final int mfr_custom_launch_uri_scheme         = 2131755400;
public static final int mfr_config_changed_message           = 2131755386;
public static final int mfr_download_file_confirm_dialog_message_fmt
  = 2131755403;
public static final int mfr_download_file_confirm_dialog_title
  = 2131755404;
public static final int mfr_download_file_failed             = 2131755405;
public static final int mfr_offline_indicator_text           = 2131755416;
public static final int mfr_permission_delegate_rationale_dialog_default_title
  = 2131755418;
public static final int mfr_permission_delegate_rationale_dialog_default_message
  = 2131755417;
public static final int mfr_permission_delegate_settings_button_label
  = 2131755419;
public static final int mfr_permission_delegate_settings_dialog_default_message
  = 2131755420;
public static final int mfr_permission_delegate_settings_dialog_default_title
  = 2131755421;

/**
 * The registration and unregistration url_fmt fields come in adjacent pairs, 2131755401 and
 * 2131755402 for the device and 2131755423 and 2131755424 for push. mfr_stats_report_url_fmt is
 * 2131755430.
 */
public static final int mfr_device_registration_url_fmt      = 2131755401;
public static final int mfr_device_unregistration_url_fmt    = 2131755402;
public static final int mfr_push_registration_url_fmt        = 2131755423;
public static final int mfr_push_unregistration_url_fmt      = 2131755424;
public static final int mfr_stats_report_url_fmt             = 2131755430;
public static final int mfr_widget_container_tag             = 2131755444;
public static final int mfr_security_provider_install_dialog_title
  = 2131755426;
public static final int mfr_security_provider_install_dialog_message
  = 2131755425;

/*
 * MFR library debug HTTP request repository string resources
 */
public static final int mfr_tx_debug_default_button_label    = 2131755432;
/**
 * The ten mfr_tx_debug fields use each number from 2131755431 to 2131755440 once. The custom
 * button label is declared after the default one but numbered below it.
 */
public static final int mfr_tx_debug_custom_button_label     = 2131755431;
public static final int mfr_tx_debug_network_error_button_label
  = 2131755433;
public static final int mfr_tx_debug_server_unreachable_button_label
  = 2131755438;
public static final int mfr_tx_debug_status_unauthorized_button_label
  = 2131755440;
public static final int mfr_tx_debug_status_server_error_button_label
  = 2131755439;
public static final int mfr_tx_debug_request_dialog_title_fmt
  = 2131755435;
public static final int mfr_tx_debug_request_dialog_message_fmt
  = 2131755434;
public static final int mfr_tx_debug_response_dialog_title_fmt
  = 2131755437;
public static final int mfr_tx_debug_response_dialog_message_fmt
  = 2131755436;

/*
 * MFR library authentication strings
 */
public static final int mfr_auth_login_label           = 2131755348;
/**
 * This field has no initializer. Its value, 2131755349, is stored by the static initializer at the
 * top of the class, so unlike its neighbours it is not a compile-time constant and cannot be a
 * switch case label.
 */
public static final int mfr_auth_login_message;
public static final int mfr_auth_login_header          = 2131755346;
/**
 * mfr_auth_login_error_invalid_credentials (2131755343) and the blank final declared two lines
 * below, which receives 2131755344 in the static initializer, are numeric neighbours although only
 * one of them is a constant expression.
 */
public static final int mfr_auth_login_error_invalid_credentials
  = 2131755343;
/**
 * This blank final receives 2131755344 in the static initializer. Adding an initializer here while
 * keeping that assignment would assign a final field twice and fail to compile.
 */
public static final int mfr_auth_login_error_missing_credentials;
public static final int mfr_auth_login_error_offline   = 2131755345;
public static final int mfr_auth_login_error           = 2131755341;
public static final int mfr_auth_logout_header         = 2131755363;
public static final int mfr_auth_logout_message        = 2131755365;
public static final int mfr_auth_generate_button_label = 2131755338;
public static final int mfr_auth_save_credentials_label
  = 2131755379;
public static final int mfr_auth_clear_credentials_label
  = 2131755329;
public static final int mfr_auth_auto_logged_out_msg   = 2131755328;
public static final int mfr_auth_password_label        = 2131755371;
public static final int mfr_auth_login_cancelled       = 2131755340;
public static final int mfr_auth_login_error_fmt       = 2131755342;
public static final int mfr_auth_login_icon_label_fmt  = 2131755347;
/**
 * The thirteen mfr_auth_login_start_screen fields use each number from 2131755350 to 2131755362
 * once. The popup entries hold 2131755356 to 2131755359.
 */
public static final int mfr_auth_login_start_screen_message
  = 2131755353;
public static final int mfr_auth_login_start_screen_logo_content_desc
  = 2131755352;
public static final int mfr_auth_login_start_screen_missing_login_plugin_message
  = 2131755354;
public static final int mfr_auth_login_start_screen_missing_register_plugin_message
  = 2131755355;
public static final int mfr_auth_login_start_screen_login_button_text
  = 2131755351;
public static final int mfr_auth_login_start_screen_cancel_button_text
  = 2131755350;
public static final int mfr_auth_login_start_screen_register_button_text
  = 2131755360;
public static final int mfr_auth_login_start_screen_register_button_underlined_text
  = 2131755361;
public static final int mfr_auth_login_start_screen_text_or
  = 2131755362;
public static final int mfr_auth_login_start_screen_popup_title
  = 2131755359;
public static final int mfr_auth_login_start_screen_popup_close_button_content_desc
  = 2131755356;
public static final int mfr_auth_login_start_screen_popup_mfr_login_title
  = 2131755358;
public static final int mfr_auth_login_start_screen_popup_mfr_login_description
  = 2131755357;

public static final int mfr_auth_logout_icon_label_fmt = 2131755364;
public static final int mfr_auth_lost_password_label   = 2131755366;
public static final int mfr_auth_report_login_url_fmt  = 2131755377;
public static final int mfr_auth_report_logout_url_fmt = 2131755378;

/**
 * The eight mfr_auth_config_interactive fields use each number from 2131755330 to 2131755337 once,
 * in an order unrelated to declaration order.
 */
public static final int mfr_auth_config_interactive_connectivity_no_button_label
  = 2131755331;
public static final int mfr_auth_config_interactive_status_unreachable_button_label
  = 2131755337;
public static final int mfr_auth_config_interactive_status_unauthorized_button_label
  = 2131755336;
public static final int mfr_auth_config_interactive_status_server_error_button_label
  = 2131755335;
public static final int mfr_auth_config_interactive_default_button_label
  = 2131755332;
public static final int mfr_auth_config_interactive_dialog_title_fmt
  = 2131755333;
public static final int mfr_auth_config_interactive_status_dialog_message_fmt
  = 2131755334;
public static final int mfr_auth_config_interactive_connectivity_dialog_message_fmt
  = 2131755330;

/*
 * MFR library authentication debug strings
 */
public static final int mfr_auth_generator_label       = 2131755339;
/**
 * The fields in this section are numerically scattered within the authentication run:
 * mfr_auth_generator_label is 2131755339 and mfr_auth_refresh_header is 2131755372, while the mfr
 * login and logout pairs hold 2131755367 to 2131755370.
 */
public static final int mfr_auth_refresh_header         = 2131755372;
public static final int mfr_auth_mfr_login_label        = 2131755368;
public static final int mfr_auth_mfr_login_header       = 2131755367;
public static final int mfr_auth_mfr_logout_label       = 2131755370;
public static final int mfr_auth_mfr_logout_header      = 2131755369;

/*
 * MFR library authentication procedure report strings
 */
public static final int mfr_auth_report_error          = 2131755373;
/**
 * The four mfr_auth_report_error fields hold consecutive numbers 2131755373 to 2131755376 in
 * declaration order.
 */
public static final int mfr_auth_report_error_login_fmt
  = 2131755374;
public static final int mfr_auth_report_error_logout_fmt
  = 2131755375;
public static final int mfr_auth_report_error_offline
  = 2131755376;

/*
 * MFR library send message UI
 */
public static final int send_message_add_attachment_camera
                                                       = 2131755528;
/**
 * The 27 send_message fields in this section use each number from 2131755528 to 2131755554 once.
 * Here each _msg field sits one below its matching _title, for example 2131755532 and 2131755533.
 */
public static final int send_message_add_attachment_cancel
                                                       = 2131755529;
public static final int send_message_add_attachment_gallery
                                                       = 2131755530;
public static final int send_message_add_attachment_hint
                                                       = 2131755531;
public static final int send_message_attachments_full_dialog_msg
                                                       = 2131755532;
public static final int send_message_attachments_full_dialog_title
                                                       = 2131755533;
public static final int send_message_attachments_no_external_storage
                                                       = 2131755534;
public static final int send_message_camera_permissions_denied
                                                       = 2131755535;
public static final int send_message_camera_permissions_settings_dialog_msg
                                                       = 2131755536;
public static final int send_message_camera_permissions_settings_dialog_title
                                                       = 2131755537;
/**
 * gallery_folder_name sits among the send_message fields but holds 2131755314, far outside their
 * 2131755528 to 2131755554 run.
 */
public static final int gallery_folder_name            = 2131755314;
public static final int send_message_hint              = 2131755538;
public static final int send_message_location_description_coords_fmt
                                                       = 2131755539;
public static final int send_message_location_permission_rationale_dialog_msg
                                                       = 2131755540;
public static final int send_message_location_permission_rationale_dialog_title
                                                       = 2131755541;
public static final int send_message_modify_location_dialog_msg
                                                       = 2131755542;
public static final int send_message_modify_location_dialog_title
                                                       = 2131755543;
public static final int send_message_send_error_dialog_msg
                                                       = 2131755544;
public static final int send_message_send_error_dialog_title
                                                       = 2131755545;
public static final int send_message_send_no_input_dialog_msg
                                                       = 2131755546;
public static final int send_message_send_no_input_dialog_title
                                                       = 2131755547;
public static final int send_message_send_progress_dialog_title
                                                       = 2131755548;
public static final int send_message_send_success_dialog_feedback_msg
                                                       = 2131755549;
public static final int send_message_send_success_dialog_title
                                                       = 2131755550;
public static final int send_message_settings_header   = 2131755551;
public static final int send_message_settings_send_text
                                                       = 2131755552;
public static final int send_message_title_hint        = 2131755553;
public static final int send_message_usage_dialog_msg  = 2131755554;

/**
 * mfr_send_message_post_url holds 2131755427, inside the mfr general numbers rather than the
 * send_message run.
 */
public static final int mfr_send_message_post_url      = 2131755427;

/*
 * MFR library Notifications
 */
public static final int mfr_notification_channel_name  = 2131755415;
/**
 * The channel description is declared after the channel name but numbered one below it: 2131755414
 * against 2131755415.
 */
public static final int mfr_notification_channel_description
                                                       = 2131755414;

/*
 * MFR library notification preference strings
 */
public static final int pref_notification_ringtone_title
                                                       = 2131755497;
/**
 * The four pref_notification fields in this section hold 2131755494 to 2131755497, numbered in
 * reverse of their declaration order.
 */
public static final int pref_notification_ringtone_silent_title
                                                       = 2131755496;
public static final int pref_notification_ringtone_default_title
                                                       = 2131755495;
public static final int pref_notification_open_application_settings
                                                       = 2131755494;

/*
 * Contact Information section
 */
public static final int pref_category_contact          = 2131755481;
/**
 * The six pref_contact title fields use each number from 2131755485 to 2131755490 once, while
 * pref_category_contact, declared just above, is 2131755481.
 */
public static final int pref_contact_name_title        = 2131755488;
public static final int pref_contact_phone_title       = 2131755489;
public static final int pref_contact_email_title       = 2131755487;
public static final int pref_contact_address_title     = 2131755485;
public static final int pref_contact_city_title        = 2131755486;
public static final int pref_contact_zipcode_title     = 2131755490;

/*
 * Application notification preferences group
 */
public static final int pref_category_notification     = 2131755484;
/**
 * pref_category_notification (2131755484) and pref_notification_vibrate (2131755498) are declared
 * together but are not adjacent numbers.
 */
public static final int pref_notification_vibrate      = 2131755498;

/*
 * Message Groups preferences group
 */
public static final int pref_category_msg_groups       = 2131755483;

/*
 * Application Feedback preferences
 */
public static final int pref_category_feedback         = 2131755482;
/**
 * The three feedback title fields hold 2131755491 to 2131755493. Their category,
 * pref_category_feedback, is 2131755482.
 */
public static final int pref_feedback_mail_title       = 2131755492;
public static final int pref_feedback_email_title      = 2131755491;
public static final int pref_feedback_phone_title      = 2131755493;

/*
 * Input validation messages
 */
public static final int pref_value_invalid             = 2131755500;
/**
 * There are six per-field invalid constants here, for name, phone, email, address, city and
 * zipcode, matching the six pref_contact title fields in count. Nothing in this class links the
 * two groups.
 */
public static final int pref_values_invalid_name_field = 2131755510;
public static final int pref_values_invalid_phone_field
                                                       = 2131755511;
public static final int pref_values_invalid_email_field
                                                       = 2131755503;
public static final int pref_values_invalid_address_field
                                                       = 2131755501;
public static final int pref_values_invalid_city_field = 2131755502;
public static final int pref_values_invalid_zipcode_field
                                                       = 2131755512;

/**
 * Six numbered constants, pref_values_invalid_fields_1_fmt to _6_fmt, hold 2131755504 to
 * 2131755509 in order. This class has no logic mapping a count to one of them.
 */
public static final int pref_values_invalid_fields_1_fmt
                                                       = 2131755504;
public static final int pref_values_invalid_fields_2_fmt
                                                       = 2131755505;
public static final int pref_values_invalid_fields_3_fmt
                                                       = 2131755506;
public static final int pref_values_invalid_fields_4_fmt
                                                       = 2131755507;
public static final int pref_values_invalid_fields_5_fmt
                                                       = 2131755508;
public static final int pref_values_invalid_fields_6_fmt
                                                       = 2131755509;

/*
 * MFR library CGI BankID Authentication plugin strings
 */
public static final int cgi_bankid_auth_login_label;
/**
 * Like every cgi_bankid field declared without an initializer, this one gets its value only from
 * the static initializer. Any field added here without an initializer needs a matching assignment
 * there, or compilation fails.
 */
public static final int cgi_bankid_auth_login_message;
public static final int cgi_bankid_auth_login_header;
public static final int cgi_bankid_auth_logout_label;
public static final int cgi_bankid_auth_logout_header;
/**
 * cgi_bankid_autostart_label has a literal initializer, so unlike most fields in this section it
 * is a compile-time constant. It can appear in a switch case label, while cgi_bankid_login_label
 * cannot.
 */
public static final int cgi_bankid_autostart_label     = 2131755055;
public static final int cgi_bankid_login_label;
public static final int cgi_bankid_login_field_hint;
/**
 * These two popup option fields also carry literal initializers: the title is 2131755075 and the
 * description 2131755074, numbered in reverse of declaration order.
 */
public static final int cgi_bankid_login_popup_option_title
                                                       = 2131755075;
public static final int cgi_bankid_login_popup_option_description
                                                       = 2131755074;
public static final int cgi_bankid_invalid_authentication;
public static final int cgi_bankid_malformed_personal_number;
/**
 * cgi_bankid_content_desc_logo is the fourth literal-initialized cgi_bankid field, holding
 * 2131755056 next to cgi_bankid_autostart_label's 2131755055.
 */
public static final int cgi_bankid_content_desc_logo   = 2131755056;
/**
 * The fourteen fault_status fields declared here receive each number from 2131755057 to 2131755070
 * once from the static initializer. Because they are blank finals, code telling them apart must
 * compare values at run time rather than use them as switch case labels.
 */
public static final int cgi_bankid_fault_status_already_in_progress;
public static final int cgi_bankid_fault_status_cancelled;
public static final int cgi_bankid_fault_status_expired_transaction;
public static final int cgi_bankid_fault_status_client_err;
public static final int cgi_bankid_fault_status_access_denied_rp;
public static final int cgi_bankid_fault_status_ok;
public static final int cgi_bankid_fault_status_certificate_err;
public static final int cgi_bankid_fault_status_internal_error;
public static final int cgi_bankid_fault_status_invalid_parameters;
public static final int cgi_bankid_fault_status_not_used;
public static final int cgi_bankid_fault_status_retry;
public static final int cgi_bankid_fault_status_start_failed;
public static final int cgi_bankid_fault_status_unknown;
public static final int cgi_bankid_fault_status_user_cancel;
/**
 * The eight progress_status fields receive each number from 2131755077 to 2131755084 once from the
 * static initializer. As blank finals they share the same switch label restriction as the
 * fault_status fields above.
 */
public static final int cgi_bankid_progress_status_complete;
public static final int cgi_bankid_progress_status_no_client;
public static final int cgi_bankid_progress_status_outstanding_transaction;
public static final int cgi_bankid_progress_status_outstanding_transaction_autostart;
public static final int cgi_bankid_progress_status_started;
public static final int cgi_bankid_progress_status_unknown;
public static final int cgi_bankid_progress_status_user_req;
public static final int cgi_bankid_progress_status_user_sign;

}
