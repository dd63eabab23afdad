package app.util

/**
 * Every flag and option in this file is process-wide state held only in memory. Each starts false
 * and returns to false whenever the process restarts, because nothing here persists it.
 */
private var flagA = false
private var flagB = false
private var flagC = false
private var flagD = false
private var flagE = false
private var flagF = false
private var flagG = false
private var flagH = false
private var flagI = false
private var flagJ = false
private var flagK = false
private var flagL = false
private var flagM = false
private var flagN = false
private var flagO = false
private var flagP = false
private var flagQ = false
private var flagS = false

/**
 * This is a bare file name that the ad data helpers join to the app's data directory. Renaming it
 * leaves any file written under the old name in place, since deletion uses the current name.
 */
private var adDataFileName = "adDataFile"
/**
 * This is handed out by getLaunchedFromNotifKey. Code that stores this key and code that later
 * reads it should both take it from the getter so they use the same string.
 */
private var launchedFromNotifKey = "launchedFromNotif"

/**
 * This is fixed at compile time, so isDebugMode returns false unless this line changes.
 */
private val debugMode = false
/**
 * Nothing in this file enforces this limit. It is only exposed through getRetryLimit for callers
 * to apply.
 */
private val retryLimit = 9

/**
 * The options follow the same rules as the flags above: they are in memory only, start false, and
 * are not persisted.
 */
private var optionD = false
private var optionE = false
private var optionF = false
private var optionG = false
private var optionH = false
private var optionI = false
private var optionJ = false
private var optionK = false
private var optionL = false
private var optionM = false
private var optionN = false
private var optionO = false
private var optionP = false
private var optionQ = false
private var optionR = false
private var optionS = false
private var optionT = false
private var optionU = false
private var optionV = false
private var optionW = false
private var optionX = false
private var optionY = false
private var optionZ = false


/**
 * Each setter overwrites the stored value without any check. The matching getter returns the last
 * value set, or false if it was never set.
 */
fun setFlagA(pDecision: Boolean) {
    flagA = pDecision
}

fun isFlagA(): Boolean {
    return flagA
}

fun setFlagB(pDecision: Boolean) {
    flagB = pDecision
}

fun isFlagB(): Boolean {
    return flagB
}

fun setFlagC(pDecision: Boolean) {
    flagC = pDecision
}

fun isFlagC(): Boolean {
    return flagC
}

fun setFlagD(pDecision: Boolean) {
    flagD = pDecision
}

fun isFlagD(): Boolean {
    return flagD
}

fun setFlagE(pDecision: Boolean) {
    flagE = pDecision
}

fun isFlagE(): Boolean {
    return flagE
}

fun setFlagF(pDecision: Boolean) {
    flagF = pDecision
}

fun isFlagF(): Boolean {
    return flagF
}

fun setFlagG(pDecision: Boolean) {
    flagG = pDecision
}

fun isFlagG(): Boolean {
    return flagG
}

fun setFlagH(pDecision: Boolean) {
    flagH = pDecision
}

fun isFlagH(): Boolean {
    return flagH
}

fun setFlagI(pDecision: Boolean) {
    flagI = pDecision
}

fun isFlagI(): Boolean {
    return flagI
}

fun setFlagJ(pDecision: Boolean) {
    flagJ = pDecision
}

fun isFlagJ(): Boolean {
    return flagJ
}

fun setFlagK(pDecision: Boolean) {
    flagK = pDecision
}

fun isFlagK(): Boolean {
    return flagK
}

fun setFlagL(pDecision: Boolean) {
    flagL = pDecision
}

fun isFlagL(): Boolean {
    return flagL
}

fun setFlagM(pDecision: Boolean) {
    flagM = pDecision
}

fun isFlagM(): Boolean {
    return flagM
}

fun setFlagN(pDecision: Boolean) {
    flagN = pDecision
}

fun isFlagN(): Boolean {
    return flagN
}

fun setFlagO(pDecision: Boolean) {
    flagO = pDecision
}

fun isFlagO(): Boolean {
    return flagO
}

fun setFlagP(pDecision: Boolean) {
    flagP = pDecision
}

fun isFlagP(): Boolean {
    return flagP
}

fun setFlagQ(pDecision: Boolean) {
    flagQ = pDecision
}

fun isFlagQ(): Boolean {
    return flagQ
}

fun setFlagS(pDecision: Boolean) {
    flagS = pDecision
}

fun isFlagS(): Boolean {
    return flagS
}

fun getAdDataFileName(): String {
    return adDataFileName
}

fun getLaunchedFromNotifKey(): String {
    return launchedFromNotifKey
}

fun isDebugMode(): Boolean = debugMode

fun getRetryLimit(): Int = retryLimit

fun setOptionD(pValue: Boolean) {
    optionD = pValue
}

fun isOptionD(): Boolean {
    return optionD
}

fun setOptionE(pDecision: Boolean) {
    optionE = pDecision
}

fun isOptionE(): Boolean {
    return optionE
}

fun setOptionF(pValue: Boolean) {
    optionF = pValue
}

fun isOptionF(): Boolean {
    return optionF
}

fun setOptionG(pDecision: Boolean) {
    optionG = pDecision
}

fun setOptionH(pDecision: Boolean) {
    optionH = pDecision
}

fun isOptionH(): Boolean {
    return optionH
}

fun setOptionI(pDecision: Boolean) {
    optionI = pDecision
}

fun isOptionI(): Boolean {
    return optionI
}

fun setOptionJ(pDecision: Boolean) {
    optionJ = pDecision
}

fun isOptionJ(): Boolean {
    return optionJ
}

fun setOptionK(pDecision: Boolean) {
    optionK = pDecision
}

fun isOptionK(): Boolean {
    return optionK
}

fun setOptionL(pDecision: Boolean) {
    optionL = pDecision
}

fun isOptionL(): Boolean {
    return optionL
}

fun setOptionM(pDecision: Boolean) {
    optionM = pDecision
}

fun isOptionM(): Boolean {
    return optionM
}

fun setOptionN(pDecision: Boolean) {
    optionN = pDecision
}

fun isOptionN(): Boolean {
    return optionN
}

fun setOptionO(pDecision: Boolean) {
    optionO = pDecision
}

fun isOptionO(): Boolean {
    return optionO
}

fun setOptionP(pDecision: Boolean) {
    optionP = pDecision
}

fun isOptionP(): Boolean {
    return optionP
}

fun setOptionQ(pDecision: Boolean) {
    optionQ = pDecision
}

fun isOptionQ(): Boolean {
    return optionQ
}

fun setOptionR(pDecision: Boolean) {
    optionR = pDecision
}

fun isOptionR(): Boolean {
    return optionR
}

fun setOptionS(pDecision: Boolean) {
    optionS = pDecision
}

fun isOptionS(): Boolean {
    return optionS
}

fun setOptionT(pDecision: Boolean) {
    optionT = pDecision
}

fun isOptionT(): Boolean {
    return optionT
}

fun setOptionU(pDecision: Boolean) {
    optionU = pDecision
}

fun isOptionU(): Boolean {
    return optionU
}

fun setOptionV(pDecision: Boolean) {
    optionV = pDecision
}

fun isOptionV(): Boolean {
    return optionV
}

fun setOptionW(pDecision: Boolean) {
    optionW = pDecision
}

fun isOptionW(): Boolean {
    return optionW
}

fun setOptionX(pDecision: Boolean) {
    optionX = pDecision
}

fun isOptionX(): Boolean {
    return optionX
}

fun setOptionY(pDecision: Boolean) {
    optionY = pDecision
}

fun isOptionY(): Boolean {
    return optionY
}

fun setOptionZ(pDecision: Boolean) {
    optionZ = pDecision
}

fun isOptionZ(): Boolean {
    return optionZ
}
