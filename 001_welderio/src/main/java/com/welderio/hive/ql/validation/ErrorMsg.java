/*
 * Holds the error texts used by validation. Each text has a flag that decides whether it gets a
 * MessageFormat for filling a {0} placeholder. getMsg returns the raw template, while format fills
 * the placeholders and needs a constant built with the flag set.
 */
package com.welderio.hive.ql.validation;

import java.text.MessageFormat;

public enum ErrorMsg {
    HIVE_TABLE_NOT_FOUND("Hive Table not found {0}", true),

    INVALID_COLUMN("Invalid column {0}", true),

    MULTIPLE_TABLE("Multiple table query: {0}", true),

    NOT_YET_SUPPORT_SUBQUERY("Hare not yet support sub query", false),

    MULTIPLE_TABLE_ALIAS("Multiple table alias", false),

    INVALID_TABLE_ALIAS("Invalid table alias", false),

    AMBIGUOUS_TABLE_ALIAS("Ambiguous table alias {0}", true),

    UNKNOW_TOKEN("Unknow token {0}", true),

    NO_INSERT_INSUBQUERY("Cannot insert in a subquery. Insert to table", false),

    INVALID_TOKEN_HINTLIST("Invalid token Hint list", false),
    UNKNOW_OR_NOT_SUPPORT_TOK("Invalid or not yet support token {0}", true),

    INVALID_TABLE("Table not found {0}", true),

    OFFLINE_TABLE_OR_PARTITION("Query against an offline table or partition {0}", true),

    HTABLE_ERROR("HTable {0} not found or connection refuse ", true),

    DUPLICATE_GROUPBY_KEY("Repeated key in GROUP BY {0}", true),

    INVALID_HINT_LIST("Hare not support hint list", false),
    INVALID_TRANSFORM("Hare not suppoer transform function", false),
    INVALID_MULTIPLE_ALIAS("As clause has an invalid number of aliases", false),
    UNION_SCHEMA_BOTH_NOT_MATCH("Schema of both sides of union should match", false),

    MULTIPLE_JOIN_CHILDREN("Join with multiple children", false),

    INVALID_JOIN_CONDITION_3("OR not supported in JOIN currently", false),
    INVALID_JOIN_CONDITION_4("The columns in JOIN condition without table prefix", false),

    INVALID_JOIN_CONDITION_1("Both left and right aliases encountered in JOIN", false),
    INVALID_HBASE_COLUMN("It's necessary to give a table alias to a HBase column ", false),
    INVALID_HBASE_COLUMN_1("It's necessary to give a hbase column for hbase table", false),

    NO_SUBQUERY_ALIAS("No alias for subquery",false),

    UNSUPPORTED_SUBQUERY_EXPRESSION_1("Only 1 SubQuery expression is supported in a filter condition",false),
    UNSUPPORTED_SUBQUERY_EXPRESSION_2("SubQuery can contain only 1 item in Select List",false),
    INVALID_ALIAS("Invalid column alias {0} with \":\"", true)
            ;


    private final String msgTemplate;
    private MessageFormat messageFormat;

    ErrorMsg(String msgTemplate, boolean useMessageFormat){
        this.msgTemplate = msgTemplate;
        // Templates flagged true contain no single quote, which MessageFormat would read as
        // quoting; constants flagged false keep no formatter, so only getMsg serves them.
        messageFormat = useMessageFormat ? new MessageFormat(msgTemplate) : null;
    }

    /**
     * Returns the template unchanged, with any {0} still in it, e.g. INVALID_COLUMN gives "Invalid
     * column {0}".
     */
    public String getMsg() {
        return msgTemplate;
    }

    /**
     * Fills the {0} placeholder of the message with the given value
     */
    public String format(String name) {
        // Wraps the one name in an array so it fills {0}: INVALID_COLUMN.format("cf:c1") gives
        // "Invalid column cf:c1".
        return format(new String[] { name });
    }

    public String format(String... names) {
        // The String array is passed as MessageFormat's argument array: extra names are ignored,
        // and with no names the placeholder stays as the literal {0}.
        return messageFormat.format(names);
    }
}
