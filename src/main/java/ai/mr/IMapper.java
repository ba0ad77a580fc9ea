/*
 * A Callable task whose inputs arrive in a parameter map that is set before call.
 */
package ai.mr;

import java.util.Map;
import java.util.concurrent.Callable;

public interface IMapper extends Callable<Object> {

    void setParameters(Map<String, Object> parameters);
}
