/*
 * Holds three integer counts for one job: a number, a planned value and a done value, each zero
 * until set. ProjectTodos keeps a list of these for GWT RPC transfer.
 */
package com.elrelix.webclient.shared.timereport;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ProjectTodoJob implements IsSerializable {
    private int number;
    private int planned;
    private int done;
    public void setNumber(int number) { this.number = number; }
    public int getNumber() { return number; }
    public void setPlanned(int planned) { this.planned = planned; }
    public int getPlanned() { return planned; }
    public void setDone(int done) { this.done = done; }
    public int getDone() { return done; }
}
