/*
 * A plain bean for the user table with id, userName and age. The tests rely on addForKey filling
 * id, and toString gives the User(id, name, age) form that BaseDaoTest.update compares against.
 */
package demo;

public class User {

    private Long id;
    private String userName;
    private Integer age;

    public User() {}

    public User(String userName, Integer age) {
        this.userName = userName;
        this.age = age;
    }

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public Integer getAge() { return age; }

    public void setAge(Integer age) { this.age = age; }

    @Override
    public String toString() { return String.format("User(%1$s, %2$s, %3$s)", id, userName, age); }
}
