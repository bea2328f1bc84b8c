package unnamed;

/**
 * Closes the owning ProxyHandler's server socket when a tunnel reports that it has finished.
 */
class ClientCloseListener implements CompletionListener
{
    final ProxyHandler owner;

    ClientCloseListener(ProxyHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public void onComplete()
    {
        owner.closeSocket();
    }
}
