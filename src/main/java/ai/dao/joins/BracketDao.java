/*
 * Reads the bracket encodings stored for one dimension.
 */
package ai.dao.joins;

import ai.index.BaseIndex;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BracketDao {

    public List<String> getBrackets(int dimension) throws SQLException {
        List<String> result = new ArrayList<>();
        // Uses the query overload that opens and closes its own connection to the default
        // database.
        for (Object[] row : BaseIndex.query("SELECT encoding FROM brackets WHERE dimension = ?", dimension)) {
            result.add((String) row[0]);
        }
        return result;
    }
}
