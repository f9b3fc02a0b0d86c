package com.evderex.mobile.tokens;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Identity and persistence shared by every token. Token operations run one at a time on the
 * tokens' own executor, apart from the one DYSign waits on.
 */
public abstract class DYBaseToken implements DYToken {
    protected static final ExecutorService service = Executors.newSingleThreadExecutor();

    private final String uid;
    protected String userName;
    private final String label;
    private final String tokenType;
    protected Map<String, String> parameters;
    private final int credentialsID;
    protected DYTokenFactory tokenFactory;
    private String template;
    private String tokenEntropy;

    public DYBaseToken(String uid, String userName, String label, String tokenType, Map<String, String> parameters, int credentialsID, DYTokenFactory tokenFactory) {
        this.uid = uid;
        this.userName = userName;
        this.label = label;
        this.tokenType = tokenType;
        this.parameters = parameters;
        this.credentialsID = credentialsID;
        this.tokenFactory = tokenFactory;
    }

    protected abstract boolean initWithSpecificData(String data);

    protected abstract JSONObject getSpecificData();

    /**
     * Persists the token through its factory.
     */
    public boolean store() {
        return tokenFactory.storeToken(this);
    }

    /**
     * A token created with the parameter is_pqc = "true" sends its enrollment through Ring-LWE.
     */
    public boolean isPqc() {
        return parameters != null && "true".equalsIgnoreCase(parameters.get(DYTokenFactory.IS_PQC));
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getTokenType() {
        return tokenType;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public int getCredentialsID() {
        return credentialsID;
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public DYTokenFactory getTokenFactory() {
        return tokenFactory;
    }

    @Override
    public String getTemplate() {
        return template;
    }

    @Override
    public void setTemplate(String template) {
        this.template = template;
    }

    @Override
    public String getTokenEntropy() {
        return tokenEntropy;
    }

    @Override
    public void setTokenEntropy(String tokenEntropy) {
        this.tokenEntropy = tokenEntropy;
    }
}
