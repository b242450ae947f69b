package wm.designer.model;

/**
 * A logical server as the CE defines it: its name, the alias of the physical
 * server it stands for, and its type (for example "IS").
 */
public class LogicalServer {

  private final String name;
  private final String physicalAlias;
  private final String type;

  public LogicalServer(String name, String physicalAlias, String type) {
    this.name = name;
    this.physicalAlias = physicalAlias;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getPhysicalAlias() {
    return physicalAlias;
  }

  public String getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LogicalServer && name.equals(((LogicalServer) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
