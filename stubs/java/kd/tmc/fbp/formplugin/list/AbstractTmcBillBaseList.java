// Replacement for the maker's treasury library (kd.tmc.fbp): base of the treasury bill list plug-ins.
package kd.tmc.fbp.formplugin.list;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {
}
