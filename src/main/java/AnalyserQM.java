/**
 * Default-package subclass of the qm AnalyserQM that adds no members of its own.
 */
public class AnalyserQM extends com.fenverel.midp.qm.AnalyserQM {}
