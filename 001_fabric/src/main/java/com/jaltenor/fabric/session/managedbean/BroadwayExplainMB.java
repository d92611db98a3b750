/*
 * Endpoint that explains a Broadway flow with an LLM. It resolves the LU type, using the first
 * registered name when none is given, loads the flow's model, and streams ExplainFlow's output
 * straight into the response body.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.model.ExplainFlow;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.fabric.api.ApiServletException;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.common.Util;

import java.io.OutputStream;

public class BroadwayExplainMB extends BaseLLMMB {

    @Override
    public boolean authorize(AuthenticatedUser user) {
        return false;
    }

    @Endpoint.webService(path = "copilot-broadway-flow-explain", verb = Endpoint.MethodType.POST, produce = Endpoint.Produce.JSON)
    public void explain(
        @Endpoint.param(name = "flow", description = "The flow to explain") String flow,
        @Endpoint.param(name = "luType", description = "The LU type containing the flow") String luType,
        @Endpoint.param(name = "engine", description = "The engine to use for the explanation") String engine
        ) {
        // The model is resolved before the try so that its 404 errors are not turned into the 500
        // below.
        Model model = model(luType, flow);
        try {
            // Any failure while streaming becomes a 500, though bytes already written stay in the
            // response.
            flush(ExplainFlow.stream(engine, model), outputStream());
        } catch (Exception e) {
            throw new ApiServletException("Failed to explain flow", 500);
        }
    }

    /**
     * The catch also traps the inner "No LU types found" exception, so every failure here surfaces
     * as "Failed to get LU type" with status 404. Which type counts as first depends on the order
     * of getTypesName.
     */
    private static LUType luType(String luType) {
        try {
            if (Util.isEmpty(luType)) {
                return LUTypeFactoryImpl.getInstance().getTypesName().stream().findFirst()
                        .map(LUTypeFactoryImpl.getInstance()::getTypeByName)
                        .orElseThrow(() -> new ApiServletException("No LU types found", 404));
            } else {
                return LUTypeFactoryImpl.getInstance().getTypeByName(luType);
            }
        } catch (Exception e) {
            throw new ApiServletException("Failed to get LU type", 404);
        }
    }

    private static Model model(String luType, String flow) {
        // Try-with-resources closes the flow after its model is taken, and any failure, including
        // one from luType, is reported as "Failed to get model" with status 404.
        try (Broadway.Flow f = luType(luType).broadwayFlow(flow)) {
            return f.model();
        } catch (Exception e) {
            throw new ApiServletException("Failed to get model", 404);
        }
    }

    private OutputStream outputStream() {
        return this.context().response().outputStream();
    }

}
