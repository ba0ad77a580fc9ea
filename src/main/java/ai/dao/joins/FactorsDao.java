/*
 * Loads the pattern and factor rows for one dimension as FactorBean values, over a connection the
 * caller supplies.
 */
package ai.dao.joins;

import ai.bean.joins.FactorBean;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FactorsDao {

    public List<FactorBean> getFactorBeans(int dimension, IConn conn) throws SQLException {
        List<FactorBean> result = new ArrayList<>();
        for (Object[] row : BaseIndex.query(conn, "SELECT pattern, factor FROM factors WHERE dimension = ?", dimension)) {
            // The casts expect pattern to come back as String and factor as Double; any other
            // column type throws ClassCastException.
            result.add(new FactorBean((String) row[0], (Double) row[1]));
        }
        return result;
    }
}
