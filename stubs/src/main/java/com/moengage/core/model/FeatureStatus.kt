// Stand-in for the core SDK's feature status (the core SDK is not served).
package com.moengage.core.model

class FeatureStatus(val isSdkEnabled: Boolean)
