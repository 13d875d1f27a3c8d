package com.evdevel.awebrank.project;

/**
 * A note together with the change to write for it: STATE_DELETE, STATE_INSERT or STATE_UPDATE.
 * Project.UpdateNotesTable hands a list of these to the notes adapters of ProjectStorage.
 */
public class ProjectNote extends Note
{
    public static final int STATE_DELETE = -1;
    public static final int STATE_INSERT = 0;
    public static final int STATE_UPDATE = 1;

    private int state;

    public ProjectNote(Note note, int state)
    {
        super(note.getId(), note.getDate(), note.getQuery(), note.getSearchEngineId(), note.getDomain(),
            note.getMessage(), note.getType(), note.getPageNumber(), note.isGlobal());
        this.state = state;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }
}
