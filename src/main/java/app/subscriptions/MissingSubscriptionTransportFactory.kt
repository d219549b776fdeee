/*
 * Implements c_2 and holds an error message naming the subscription transport factory setting.
 */
package app.subscriptions

import u3.c_2

class MissingSubscriptionTransportFactory : c_2 {

    private val message: String =
        "No `SubscriptionTransport.Factory` found, please add one to your `ApolloClient`" +
            " with `ApolloClient.Builder.subscriptionTransportFactory`"
}
