package com.solverex.csgaccount;

import android.content.ContentValues;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Column list of the transaction-record tables: the outbox TB_OUT_BOUND, the inbox TB_IN_BOUND,
 * the download buffer and partial_data (buildCreateColumns), and the prepared-message tables
 * TB_OUT_BOUND_PREPARED_MSG, TB_OUT_BOUND_WSDC_MSG and TB_OUT_BOUND_WSDIRECT_MSG
 * (buildRecordTableDefinition). The columns fall in groups: header (identity and routing of a
 * transaction), data (the application content), status (local delivery and confirmation
 * bookkeeping) and the prepared-queue columns. Flag columns default to '0' and time and count
 * columns to 0, because the queries test them with "<>" and the code unboxes them.
 */
class TransactionRecordSchema {

    private static final String TEXT = "TEXT DEFAULT ''";
    private static final String FLAG = "TEXT DEFAULT '0'";
    private static final String TIME = "INTEGER DEFAULT 0";

    private static final String[] HEADER_COLUMNS = {
            "tx_id", "tx_type", "tx_version", "origin_tx_id", "msg_action", "s_msg_ver",
            "s_gid", "s_save_timestamp_upd_edit", "s_save_milisec",
            "s_common_tabname", "s_table_type", "s_function", "s_quest_num", "s_priority",
            "package_name", "s_contact_id", "s_cuacc", "s_orgcode",
            "original_packagename", "original_orgcode", "original_cuacc", "original_contact_id",
            "s_tx_timestamp", "s_tx_nanotime", "s_tx_send_count", "s_part_num", "s_total_part",
            "AppName", "AppVersion", "CLIENT_INFO", "HIGH_SECURE_MSG", "MSG_TECH_LIST", "wait_for_tabname",
            "CSG_RES_FOR_ORGCODE", "CSG_RES_FOR_CONTACT_ID", "CSG_RES_FOR_CUACC", "s_real_orgcode", "s_db_name",
            "use_lan_server", "target_dc_url_address", "target_dc_hostname", "xmpp_download_key",
            "server_download_key",
            "s_source_code_inumber", "s_source_role", "s_source_cuacc", "s_source_orgcode",
            "s_source_package_name", "s_source_gid",
            "s_dest_code_inumber", "s_dest_role", "s_dest_cuacc", "s_dest_orgcode",
            "s_dest_package_name", "s_dest_gid"
    };

    private static final String[] DATA_COLUMNS = {
            "_plain_app_upload_field", "_s_jdata", "ja_list_data", "s_code_inumber", "s_doctype",
            "s_ref_number", "s_debug_msg", "s_book"
    };

    // Prepared-queue columns that travel with the message in its top-level fields.
    private static final String[] SENT_QUEUE_COLUMNS = {
            "MSGING_TECH", "MethodName", "TicketId", "enc_TicketId", "Checksum", "s_raid_txid",
            "lan_real_server_ip", "lan_vpn_server_ip"
    };

    // Keys a stored row carries besides these columns: its _id and the scheduling columns that
    // ServiceController appends to TB_OUT_BOUND itself.
    private static final String[] ROW_ONLY_KEYS = {"_id", "TIME_TO_REPREPARE", "BACK_TO_OLD_UPLOAD"};

    private static final Map<String, String> STATUS_COLUMNS = new LinkedHashMap<>();
    private static final Map<String, String> QUEUE_COLUMNS = new LinkedHashMap<>();
    private static final Set<String> HEADER_SET = new HashSet<>(Arrays.asList(HEADER_COLUMNS));
    private static final Set<String> DATA_SET = new HashSet<>(Arrays.asList(DATA_COLUMNS));

    static {
        // outbox delivery and confirmation
        put(STATUS_COLUMNS, FLAG, "upload_queueing", "any_delivered", "server_echo", "server_last_echo", "s_conf",
                "s_a_confirmed", "client_read", "descending_tx_type", "HAS_PREPARED_MSG",
                "ws_deli", "gcm_deli", "of_deli", "ej_deli",
                "s_conf_ws_got", "a_conf_ws_got", "s_conf_gcm_got", "a_conf_gcm_got",
                "s_conf_of_got", "a_conf_of_got", "s_conf_ej_got", "a_conf_ej_got");
        put(STATUS_COLUMNS, "TEXT DEFAULT 'U'", "read_status");
        put(STATUS_COLUMNS, "TEXT DEFAULT '10'", "send_status");
        put(STATUS_COLUMNS, TEXT, "mark", "save_by", "HOLD_REASON", "s_conf_seq", "tx_time_created",
                "s_create_timestamp");
        // the server that confirmed; NULL until written, as checkAConfirmed tests for null
        put(STATUS_COLUMNS, "TEXT", "url_alias", "url_address", "url_alias_main", "url_address_main");
        put(STATUS_COLUMNS, "TEXT DEFAULT '0'", "ws_total_part", "gcm_total_part");
        put(STATUS_COLUMNS, TIME, "RESEND_COUNT", "TIME_TO_RESEND", "ws_deli_time", "gcm_deli_time",
                "s_confirm_time", "a_confirm_time", "s_confirm_check_confirm_time", "a_confirm_check_confirm_time",
                "s_conf_time_ws", "s_conf_laptime_ws", "a_conf_time_ws", "a_conf_laptime_ws",
                "s_conf_time_gcm", "s_conf_laptime_gcm", "a_conf_time_gcm", "a_conf_laptime_gcm");
        // per web service role
        for (String role : new String[]{"_main", "_cust", "_buddy"}) {
            put(STATUS_COLUMNS, FLAG, "deli_ws" + role, "s_conf_ws" + role, "a_conf_ws" + role);
            put(STATUS_COLUMNS, TIME, "s_conf_time_ws" + role, "s_conf_laptime_ws" + role,
                    "a_conf_time_ws" + role, "a_conf_laptime_ws" + role);
        }
        // per XMPP slot; a slot without a column gives ""
        for (int slot = 0; slot < 4; slot++) {
            put(STATUS_COLUMNS, FLAG, AppState.deliXmppKey(slot), AppState.sConfXmppKey(slot),
                    AppState.aConfXmppKey(slot));
            put(STATUS_COLUMNS, TIME, AppState.deliveryTimeKey(slot), AppState.sConfTimeXmppKey(slot),
                    AppState.sConfLaptimeXmppKey(slot), AppState.aConfTimeXmppKey(slot),
                    AppState.laptimeAConfXmppKey(slot));
        }
        // inbox, download buffer and partial_data
        put(STATUS_COLUMNS, FLAG, "got_msg", "echo_to_server", "d_confirmed", "need_confirm_sending",
                "moved_to_databox", "error_on_moving", "moved_to_db_completed");
        put(STATUS_COLUMNS, TEXT, "got_msg_from", "err_msg", "sent1", "internal_q_time");
        put(STATUS_COLUMNS, TIME, "TIME_TO_PROCESS");
        // tickets and ids copied from the user profile; never sent in header or data
        put(STATUS_COLUMNS, TEXT, "user_id_for_qr", "UserServerTicketId", "ReqTicketId", "ReTicketId",
                "InTicketId", "GetDbTicketId", "FileUpTicketId", "FileDownTicketId", "ChatUpTicketId",
                "ChatDownTicketId", "CheckTicketId", "CrossCheckTicketId");

        // prepared queue: one row per target server and part
        put(QUEUE_COLUMNS, FLAG, "HAS_DELI", "HAS_SC", "HAS_AC", "LAST_HAS_DELI", "LAST_HAS_SC", "LAST_HAS_AC",
                "SEND_COMPLETED", "MSG_CANCELED", "MARK_COMPLETE_AFTER_DELI", "REPEAT_FOREVER", "target_mandatory",
                "target_is_ws_lan_server", "SEND_TOKEN_B4_CANCEL", "MSG_FROM_CLINT_APP", "HAS_DOWNLOAD_DATA",
                "s_use_raid");
        put(QUEUE_COLUMNS, TEXT, "TARGET_UP_ADDRESS_FULL_URL", "target_url_hostname", "ROUTE_TO_SERVER",
                "ws_channel", "target_ws_role", "msging_brand", "TICKET_COLUMN_NAME", "ROLE_UPLOAD", "SERVER_TYPE",
                "TARGET_ID_TO_REPEAT", "HEAD_ROW_ID", "MSG_TOP_LEVEL", "app_data", "MSG_CANCEL_CAUSE",
                "USER_MUST_STAY_SIGN_IN", "NEED_VALIDATE_USER");
        put(QUEUE_COLUMNS, TIME, "TIME_TO_CANCEL", "TIME_TO_TINGTONG", "COUNT_TO_TINGTONG", "TIME_TO_CLEAN_SUCC",
                "TIME_TO_END_DEBUG", "LAPS_TIME_TO_REPEAT");
    }

    private static void put(Map<String, String> columns, String definition, String... names) {
        for (String name : names) {
            if (!name.isEmpty()) {
                columns.put(name, definition);
            }
        }
    }

    /**
     * Column definitions of the record tables, each followed by a comma. The caller appends its
     * own columns and "_id INTEGER PRIMARY KEY AUTOINCREMENT )".
     */
    String buildCreateColumns() {
        StringBuilder sql = new StringBuilder();
        for (String name : HEADER_COLUMNS) {
            sql.append(name).append(' ').append(TEXT).append(',');
        }
        for (String name : DATA_COLUMNS) {
            sql.append(name).append(' ').append(TEXT).append(',');
        }
        for (Map.Entry<String, String> column : STATUS_COLUMNS.entrySet()) {
            sql.append(column.getKey()).append(' ').append(column.getValue()).append(',');
        }
        return sql.toString();
    }

    /**
     * Full column list of a prepared-message table: the record columns, the queue columns and the
     * _id, ending with ")" because recreateTable supplies "CREATE TABLE name(".
     */
    String buildRecordTableDefinition() {
        StringBuilder sql = new StringBuilder(buildCreateColumns());
        for (String name : SENT_QUEUE_COLUMNS) {
            sql.append(name).append(' ').append(TEXT).append(',');
        }
        for (Map.Entry<String, String> column : QUEUE_COLUMNS.entrySet()) {
            sql.append(column.getKey()).append(' ').append(column.getValue()).append(',');
        }
        return sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT )").toString();
    }

    /**
     * A copy of the row without the status and queue bookkeeping columns, for dumps.
     */
    ContentValues removeStatusColumns(ContentValues row) {
        ContentValues result = new ContentValues(row);
        for (String key : row.keySet()) {
            if (STATUS_COLUMNS.containsKey(key) || QUEUE_COLUMNS.containsKey(key)) {
                result.remove(key);
            }
        }
        return result;
    }

    /**
     * A copy of the row for a JSON dump: the content columns, which hold JSON text themselves,
     * get single quotes instead of double quotes so they show without escaping.
     */
    ContentValues doAppContentJsonFriendly(ContentValues row) {
        ContentValues result = new ContentValues(row);
        for (String key : DATA_COLUMNS) {
            String value = row.getAsString(key);
            if (value != null) {
                result.put(key, value.replace('"', '\''));
            }
        }
        return result;
    }

    /**
     * The row's values whose keys are record columns; with dropEmpty, null and empty values are
     * left out too.
     */
    static ContentValues filterKnownColumns(ContentValues row, boolean dropEmpty) {
        ContentValues result = new ContentValues();
        for (String key : row.keySet()) {
            if (!HEADER_SET.contains(key) && !DATA_SET.contains(key) && !STATUS_COLUMNS.containsKey(key)) {
                continue;
            }
            String value = row.getAsString(key);
            if (dropEmpty && (value == null || value.isEmpty())) {
                continue;
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Splits a record into the message header (the header columns) and the message data (every
     * other key that is not local bookkeeping, so extra keys a sender adds go with the data).
     * Returns "header" and "data" as JSON object strings; with dropEmpty, null and empty values
     * are left out.
     */
    static Bundle splitToBundle(ContentValues row, boolean dropEmpty) {
        ContentValues header = new ContentValues();
        ContentValues data = new ContentValues();
        for (String key : row.keySet()) {
            String value = row.getAsString(key);
            if (dropEmpty && (value == null || value.isEmpty())) {
                continue;
            }
            if (HEADER_SET.contains(key)) {
                header.put(key, value);
            } else if (!isLocalColumn(key)) {
                data.put(key, value);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("header", AppLogger.valuesToJson(header).toString());
        bundle.putString("data", AppLogger.valuesToJson(data).toString());
        return bundle;
    }

    static boolean isDataColumn(String key) {
        return DATA_SET.contains(key);
    }

    /**
     * True for keys that only matter on this device: the status and queue bookkeeping columns
     * (not the queue columns sent with the message) and the row's own keys.
     */
    static boolean isLocalColumn(String key) {
        return STATUS_COLUMNS.containsKey(key) || QUEUE_COLUMNS.containsKey(key)
                || Arrays.asList(ROW_ONLY_KEYS).contains(key);
    }
}
