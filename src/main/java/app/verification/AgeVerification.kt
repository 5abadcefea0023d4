package app.verification

/** The age check's answer as MainActivityRouter reads it: the verification status and the lower age. */
data class AgeVerification(val status: Int?, val age: Int?)
