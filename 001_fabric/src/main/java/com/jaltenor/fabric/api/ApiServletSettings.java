/*
 * Declares the "api" settings section, whose one flag makes reading the OpenAPI description
 * require authentication unless turned off.
 */
package com.jaltenor.fabric.api;

import com.jaltenor.fabric.common.ini.Settings;

/**
 * Settings of the web API servlet.
 */
@Settings.section("api")
public class ApiServletSettings extends Settings {
    @Settings.description("Require authentication to read the OpenAPI description of the web services")
    public boolean OPENAPI_AUTH = true;
}
