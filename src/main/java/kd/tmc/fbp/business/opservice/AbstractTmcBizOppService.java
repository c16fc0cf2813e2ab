package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * @Description 操作服务基类：宿主按 getSelector() 加载单据，填好操作变量后调用 process
 */
public abstract class AbstractTmcBizOppService {

    private final Map<String, String> operationVariable = new HashMap<>();

    /**
     * The fields the host loads for the operation; none beyond the defaults unless overridden.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }
}
