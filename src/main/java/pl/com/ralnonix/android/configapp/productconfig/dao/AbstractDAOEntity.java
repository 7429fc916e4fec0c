package pl.com.ralnonix.android.configapp.productconfig.dao;

/**
 * A null id marks an entity that has not been inserted yet.
 */
public interface AbstractDAOEntity {
    /*
     * This interface design requires that every concrete
     * database entity's primary key is of integer type.
     */
    Integer getId();
    void    setId(Integer id);
}
