// Stand-in for com.amazonaws.mobile.user.IdentityManager of the AWS Mobile Hub helper code (never
// published to a registry). The local content store (see content.ContentManager) needs no Cognito
// credentials, so the app only hands this object on to the ContentManager builder.
package com.amazonaws.mobile.user;

public class IdentityManager {
}
