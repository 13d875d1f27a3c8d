/*
 * Stand-in for part of an ad service client library (com.google.api.adwords: the AdWords API
 * client and its v201008/v13 SOAP types), which no package registry serves. The ad service is not
 * rebuilt: these are plain data types, and every service call that AdWordsUser.getService() hands
 * out fails with an ApiException, which the callers report to the user.
 */
package com.google.api.adwords.lib;

import com.google.api.adwords.v201008.cm.ApiException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.rpc.ServiceException;

/**
 * The account the ad services are called for. The services it hands out can't reach the ad
 * service: each of their calls fails with an ApiException naming the service.
 */
public class AdWordsUser {

    private final String email;

    private final String password;

    private final String clientEmail;

    private final String userAgent;

    private final String developerToken;

    private final boolean useSandbox;

    public AdWordsUser(String email, String password, String clientEmail, String userAgent,
            String developerToken, boolean useSandbox) {
        this.email = email;
        this.password = password;
        this.clientEmail = clientEmail;
        this.userAgent = userAgent;
        this.developerToken = developerToken;
        this.useSandbox = useSandbox;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getDeveloperToken() {
        return developerToken;
    }

    public Object getService(final AdWordsService service) throws ServiceException {
        AdWordsServiceLogger.logRequest(service, email);
        return Proxy.newProxyInstance(AdWordsUser.class.getClassLoader(),
                new Class[] { service.getServiceInterface() }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        String fault = "The ad service " + service + (useSandbox ? " (sandbox)" : "")
                                + " is not available: " + method.getName() + " was not sent";

                        AdWordsServiceLogger.logFault(service, fault);
                        // Every call except an Object method throws here, unlike the real library,
                        // whose services send the call to the ad service and return its answer.
                        throw new ApiException(fault);
                    }
                });
    }
}
