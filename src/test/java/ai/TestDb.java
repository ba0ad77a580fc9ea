/*
 * Seeds the ai database for tests: exec runs raw SQL on a fresh connection, and loadDictionary
 * first deletes its own id ranges and then inserts, so it can be run again without duplicate keys.
 */
package ai;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import lombok.SneakyThrows;

/** Rows that the tests put in the databases; ids from 100 up. */
public class TestDb {

    @SneakyThrows
    public static void exec(String database, String... statements) {
        // Each call opens its own connection; @SneakyThrows lets the checked SQL errors escape
        // without a throws clause.
        IConn conn = new Conn(database);
        try {
            for (String sql : statements) BaseIndex.update(conn, sql);
        } finally {
            // The connection is closed in finally, so a failing statement still releases it.
            BaseIndex.closeConnection(conn);
        }
    }

    /** Dids 100.., nodes 200..; did 104 has no node but names the structure entry 300; nid 205 has two dids. */
    public static void loadDictionary() {
        // Did 108 ('ML') shares node 202 with did 102 ('machine learning'), which lets the tests
        // check that an alias resolves to the node's own text.
        exec("ai",
                "DELETE FROM uni_dict WHERE did BETWEEN 100 AND 199",
                "DELETE FROM dict_zindex WHERE did BETWEEN 100 AND 199",
                "DELETE FROM uni_node WHERE uid BETWEEN 200 AND 299",
                "DELETE FROM structure_dict WHERE id = 300",
                "INSERT INTO uni_dict VALUES (100, 'machine'), (101, 'learning'), (102, 'machine learning'), (103, 'deep'),"
                        + " (104, 'big data'), (106, 'networks of neurons'), (107, 'neural net'), (108, 'ML')",
                "INSERT INTO dict_zindex VALUES (100, 200), (101, 201), (102, 202), (103, 203), (106, 205), (107, 205), (108, 202)",
                "INSERT INTO uni_node VALUES (200, 'machine', '(200)'), (201, 'learning', '(201)'), (202, 'machine learning', '((200)(201))'),"
                        + " (203, 'deep', '(203)'), (210, 'big', '(210)'), (211, 'data', '(211)')",
                "INSERT INTO structure_dict VALUES (300, 104, 210), (300, 104, 211)");
    }
}
