// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.ListboxItem (written from this project's calls).
package kd.bos.entity;

public class ListboxItem {
    private String id;
    private String name;

    public ListboxItem() {
    }

    public ListboxItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
