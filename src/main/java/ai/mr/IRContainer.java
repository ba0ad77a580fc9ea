package ai.mr;

import java.util.Map;

/** A map-reduce container: its registered mappers run in parallel and one reducer merges their outputs. */
public interface IRContainer extends AutoCloseable {

    void registerMapper(IMapper mapper);

    void registReducer(String className, int count, Map<String, Object> param);

    IRContainer Init();

    Object running();
}
