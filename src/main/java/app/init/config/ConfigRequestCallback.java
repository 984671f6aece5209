/*
 * Callback type with no members, set on BTConfigRequest before each config request.
 */
package app.init.config;

import com.talrinix.sdk.core.init.BTConfigRequest;

public final class ConfigRequestCallback implements BTConfigRequest.ConfigCallback {
}
